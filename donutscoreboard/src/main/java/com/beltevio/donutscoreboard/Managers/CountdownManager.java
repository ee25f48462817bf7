/*
 * Runs the key-all countdown. It restores the remaining seconds from keyall.dat, counts them down
 * once a second, and when they reach zero resets the timer and fires the key-all. Firing first
 * goes world by world through per-world overrides. It then uses the global settings for every
 * online player that no override handled. Each pass raises a cancellable event before dispatching
 * console commands and notifications, and raises a completion event afterwards. The countdown
 * value lives on the plugin and is read and set through it. Durations in d/h/m/s form are also
 * parsed and formatted here.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.API.Events.DonutScoreboardKeyallCompleteEvent;
import com.beltevio.donutscoreboard.API.Events.DonutScoreboardKeyallEvent;
import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class CountdownManager {

    private final DonutScoreboard plugin;

    public CountdownManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void loadKeyallCountdown() {
        File f = new File(plugin.getDataFolder(), "keyall.dat");
        // The file is recorded on the plugin even when it does not exist yet, so
        // saveKeyallCountdown has a target.
        plugin.setKeyallFile(f);
        if (!f.exists()) {
            // With no saved state, the countdown starts from the full duration.
            plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            if (line != null) {
                // Only the first line is read; an empty file or a negative number leaves the
                // countdown as it was.
                int val = Integer.parseInt(line.trim());
                if (val >= 0) plugin.setKeyallCountdownInternal(val);
            }
        } catch (Exception ignored) {
            // Unreadable or non-numeric content falls back to the full duration.
            plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
        }
    }

    public void saveKeyallCountdown() {
        plugin.safeWriteFile(plugin.getKeyallFile(), String.valueOf(plugin.getKeyallCountdown()));
    }

    public void startCountdown() {
        // Ticks once a second (20 ticks) on the main thread, where commands, menus and the API set
        // the countdown too, so none of their values is overwritten and no two saves run at once.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int current = plugin.getKeyallCountdown();
            // Worked case: at 1 it drops to 0, is reset to the duration and saved, and the key-all
            // fires one tick later.
            if (current > 0) {
                plugin.setKeyallCountdownInternal(current - 1);
                // Reset at once to the full duration and saved, so a restart does not fire again;
                // the firing itself runs on the next tick.
                if (plugin.getKeyallCountdown() == 0) {
                    plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
                    saveKeyallCountdown();
                    plugin.scheduleMain(this::fireKeyallZero, 1L);
                }
            } else {
                // A countdown already at 0 or below, such as one set there from outside, is reset
                // without firing.
                plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
            }
        }, 20L, 20L);
    }

    public void fireKeyallZero() {
        // Holds the UUIDs of players reached by a world override, so the global pass below skips
        // them.
        Set<UUID> handled = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(world.getName());
            // Worlds without an enabled override, and empty worlds, leave their players to the
            // global pass.
            if (ov == null || ov.keyallExecute == null || !ov.keyallExecute.enabled) continue;
            List<Player> inWorld = world.getPlayers();
            if (inWorld.isEmpty()) continue;

            // Commands and targets are copied so listeners can edit the event's collections
            // without changing the override config or the world's list; true marks a per-world
            // firing.
            DonutScoreboardKeyallEvent event = new DonutScoreboardKeyallEvent(
                    new ArrayList<>(ov.keyallExecute.commands),
                    new HashSet<>(inWorld),
                    ov.keyallExecute.notifyActionbarMsg,
                    ov.keyallExecute.notifyTitleMsg,
                    ov.keyallExecute.notifySubtitleMsg,
                    ov.keyallExecute.notifySoundName,
                    ov.keyallExecute.titleFadeIn,
                    ov.keyallExecute.titleStay,
                    ov.keyallExecute.titleFadeOut,
                    ov.keyallExecute.notifyActionbar,
                    ov.keyallExecute.notifyTitle,
                    ov.keyallExecute.notifySound,
                    true,
                    world.getName());
            Bukkit.getPluginManager().callEvent(event);
            // A cancelled world event adds none of its players to handled, so they can still get
            // the global key-all.
            if (event.isCancelled()) continue;

            for (String cmd : event.getCommands()) {
                if (cmd == null || cmd.trim().isEmpty()) continue;
                // Each command runs as the console; one that throws is skipped and the rest still
                // run.
                try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); } catch (Exception ignored) {}
            }
            // Uses the event's target set, since listeners may have changed it; only these players
            // count as handled.
            for (Player p : event.getTargetPlayers()) {
                notifyKeyallFromEvent(p, event);
                handled.add(p.getUniqueId());
            }
            Bukkit.getPluginManager().callEvent(new DonutScoreboardKeyallCompleteEvent(
                    event.getCommands(), event.getTargetPlayers(), true, world.getName()));
        }

        // The global pass needs key-all execution enabled in the main settings; without it,
        // players outside override worlds get nothing.
        if (plugin.isKeyallExecuteEnabled()) {
            Set<Player> globalTargets = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (handled.contains(p.getUniqueId())) continue;
                globalTargets.add(p);
            }
            // When override worlds already handled every online player, no global event is raised.
            if (globalTargets.isEmpty()) return;
            DonutScoreboardKeyallEvent event = new DonutScoreboardKeyallEvent(
                    new ArrayList<>(plugin.getKeyallExecuteCommands()),
                    globalTargets,
                    plugin.getKeyallNotifyActionbarMsg(),
                    plugin.getKeyallNotifyTitleMsg(),
                    plugin.getKeyallNotifySubtitleMsg(),
                    plugin.getKeyallNotifySoundName(),
                    plugin.getKeyallNotifyFadeIn(),
                    plugin.getKeyallNotifyStay(),
                    plugin.getKeyallNotifyFadeOut(),
                    plugin.isKeyallNotifyActionbar(),
                    plugin.isKeyallNotifyTitle(),
                    plugin.isKeyallNotifySound(),
                    false,
                    null);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            for (String cmd : event.getCommands()) {
                if (cmd == null || cmd.trim().isEmpty()) continue;
                try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); } catch (Exception ignored) {}
            }
            for (Player p : event.getTargetPlayers()) notifyKeyallFromEvent(p, event);
            Bukkit.getPluginManager().callEvent(new DonutScoreboardKeyallCompleteEvent(
                    event.getCommands(), event.getTargetPlayers(), false, null));
        }
    }

    private void notifyKeyallFromEvent(Player p, DonutScoreboardKeyallEvent ev) {
        // The action bar is sent only when enabled and the message is non-empty.
        if (ev.isNotifyActionbar() && ev.getActionbarMessage() != null && !ev.getActionbarMessage().isEmpty()) {
            plugin.sendActionBar(p, DonutScoreboard.colorizeStatic(ev.getActionbarMessage()));
        }
        if (ev.isNotifyTitle()) {
            // When enabled, a title is sent even if both texts are missing, using empty strings.
            plugin.sendTitle(p,
                    DonutScoreboard.colorizeStatic(ev.getTitleMessage() != null ? ev.getTitleMessage() : ""),
                    DonutScoreboard.colorizeStatic(ev.getSubtitleMessage() != null ? ev.getSubtitleMessage() : ""),
                    ev.getTitleFadeIn(), ev.getTitleStay(), ev.getTitleFadeOut());
        }
        if (ev.isNotifySound() && ev.getSound() != null && !ev.getSound().isEmpty()) {
            plugin.playSound(p, ev.getSound());
        }
    }

    public String formatTime(int t) {
        // Zero and negative seconds both format as "0s".
        if (t <= 0) return "0s";
        // Example: 90061 splits into 1d, 1h, 1m, 1s. Zero units are left out, so 3600 gives "1h".
        int d = t / 86400, h = (t % 86400) / 3600, m = (t % 3600) / 60, s = t % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        if (s > 0) sb.append(s).append("s");
        return sb.toString().trim();
    }

    public int parseTimeLong(String input) {
        if (input == null) return -1;
        input = input.trim().toLowerCase();
        if (input.isEmpty()) return -1;
        // Each unit is searched for separately and in any order, so "30m1h" and "1h30m" both give
        // 5400; only the first match of each unit counts.
        Matcher dm = Pattern.compile("(\\d+)d").matcher(input);
        Matcher hm = Pattern.compile("(\\d+)h").matcher(input);
        Matcher mm = Pattern.compile("(\\d+)m").matcher(input);
        Matcher sm = Pattern.compile("(\\d+)s").matcher(input);
        int d = 0, h = 0, m = 0, s = 0;
        // A number too long for an int is bad input too and returns -1.
        try {
            if (dm.find()) d = Integer.parseInt(dm.group(1));
            if (hm.find()) h = Integer.parseInt(hm.group(1));
            if (mm.find()) m = Integer.parseInt(mm.group(1));
            if (sm.find()) s = Integer.parseInt(sm.group(1));
            // With every unit zero, a bare number counts as seconds, so "90" gives 90 and "0"
            // gives 0. Text like "abc" or "0s" is not bare digits and gives -1.
            if (d == 0 && h == 0 && m == 0 && s == 0) {
                if (input.matches("\\d+")) {
                    s = Integer.parseInt(input);
                } else {
                    return -1;
                }
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        int total = d * 86400 + h * 3600 + m * 60 + s;
        // The int sum can wrap for large values; a sum that wraps negative returns -1.
        return total < 0 ? -1 : total;
    }
}
