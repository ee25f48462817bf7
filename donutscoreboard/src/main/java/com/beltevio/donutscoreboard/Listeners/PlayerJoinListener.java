/*
 * Reacts to each join in three independent steps: a one-time welcome for the first operator, a
 * delayed scoreboard build, and a notice to operators when the update checker reports a newer
 * version. The welcome is tracked in memory and by a marker file in the plugin data folder, so
 * once that file exists it is not shown again after a restart. The board is built only for players
 * allowed to view it who are not hidden and not in a disabled or auto-disabled world, after the
 * configured join delay.
 */
package com.beltevio.donutscoreboard.Listeners;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.File;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final DonutScoreboard plugin;
    /**
     * Set from the marker file at construction or on the first operator join and never cleared, so
     * within one run the welcome goes to one operator only.
     */
    private boolean welcomeSent = false;

    public PlayerJoinListener(DonutScoreboard plugin) {
        this.plugin = plugin;
        // A marker file records that the welcome message was already shown once
        File flag = new File(plugin.getDataFolder(), ".welcomed");
        if (flag.exists()) welcomeSent = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        if (!welcomeSent && p.isOp()) {
            // The flag is set before the file is written, so a failed write still stops repeats in
            // this run, though the welcome would return after a restart.
            welcomeSent = true;
            try {
                File flag = new File(plugin.getDataFolder(), ".welcomed");
                flag.createNewFile();
            } catch (Exception ignored) {}
            // The welcome is scheduled with a delay of 40 and goes out even when the plugin is
            // disabled, because the enabled check comes after this block.
            plugin.scheduleMain(() -> sendWelcome(p), 40L);
        }

        if (!plugin.isPluginEnabled()) return;
        if (!plugin.getSettingsManager().canView(p)) return;

        UUID id = p.getUniqueId();
        long delay = plugin.getJoinDelay();

        // Hidden players and players in disabled or auto-disabled worlds get no board on join; the
        // welcome and update notice are unaffected.
        if (!plugin.getHiddenPlayers().contains(id) && !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                && !plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) {
            // The player may leave during the join delay, so the task checks they are still online
            // before building.
            plugin.scheduleMain(() -> {
                if (!p.isOnline()) return;
                plugin.getScoreboardManager().buildBoard(p);
                plugin.schedulePlayerUpdater(p);
            }, delay);
        }

        // Operators get the update notice after a delay of 60, again only if still online; a null
        // update checker skips it.
        if (plugin.getUpdateChecker() != null && plugin.getUpdateChecker().isOutdated() && p.isOp()) {
            plugin.scheduleMain(() -> {
                if (p.isOnline()) {
                    p.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&l[Donut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld] &7New version available!"));
                    p.sendMessage(DonutScoreboard.colorizeStatic("&#ECB172plugins.example/donutscoreboard"));
                }
            }, 60L);
        }
    }

    private void sendWelcome(Player p) {
        if (!p.isOnline()) return;
        p.sendMessage(" ");
        p.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &7v" + plugin.getDescription().getVersion()));
        p.sendMessage(" ");
        p.sendMessage(DonutScoreboard.colorizeStatic("&fHey, thanks for using DonutScoreboard."));
        p.sendMessage(DonutScoreboard.colorizeStatic("&7I really appreciate the support."));
        p.sendMessage(" ");
        p.sendMessage(DonutScoreboard.colorizeStatic("&7The default scoreboard lines display &#00A6FF0 &7for"));
        p.sendMessage(DonutScoreboard.colorizeStatic("&7Money, Shards, Kills, Deaths, and Playtime."));
        p.sendMessage(DonutScoreboard.colorizeStatic("&7You need to replace them with your own PlaceholderAPI"));
        p.sendMessage(DonutScoreboard.colorizeStatic("&7Only available placeholder are &f%keyall% &7for config.yml and &f%donutscoreboard_keyall_countdown% &7you can use publicly."));
        p.sendMessage(" ");
        p.sendMessage(DonutScoreboard.colorizeStatic("&7If you find a bug, feel free to reach out on Discord:"));
        TextComponent discord =
                new TextComponent(DonutScoreboard.colorizeStatic("&#7085D3&n@exampleuser"));
        // The link is a clickable component sent through the Spigot API, since a plain string
        // message cannot carry a click action.
        discord.setClickEvent(new ClickEvent(
                ClickEvent.Action.OPEN_URL, "https://contact.example/users/exampleuser"));
        p.spigot().sendMessage(discord);
        p.sendMessage(" ");
    }
}
