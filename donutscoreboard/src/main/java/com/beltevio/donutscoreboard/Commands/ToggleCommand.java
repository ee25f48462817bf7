/*
 * Registers a runtime chat command that lets a player hide or show their own scoreboard, and
 * carries out that switch. register builds a Command whose execute hands off to handle, and whose
 * tab completion and silent permission test repeat handle's two gates: the toggle.command-enabled
 * config flag and the donutscoreboard.toggle permission. handle changes the player's entry in the
 * plugin's shared hidden-player set and clears or rebuilds that player's board one tick later. It
 * then saves the toggles and sends the configured chat, action bar, sound and title feedback.
 */
package com.beltevio.donutscoreboard.Commands;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ToggleCommand {

    private final DonutScoreboard plugin;

    public ToggleCommand(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void register(String alias) {
        // Any exception from the reflective lookup or the registration is caught, and the command
        // is then not registered.
        try {
            // The command map is not exposed by the API, so it is fetched reflectively from the server
            Object commandMap = Bukkit.getServer().getClass()
                    .getMethod("getCommandMap").invoke(Bukkit.getServer());
            // The usage string holds the two argument words as they are at registration, so it
            // does not change if they change later; tab completion reads them fresh each time.
            Command cmd = new Command(alias, "", "/" + alias + " [" + plugin.getToggleArgEnable() + "|" + plugin.getToggleArgDisable() + "]", Collections.emptyList()) {
                @Override
                public boolean execute(CommandSender sender, String lbl, String[] args) {
                    // Returning true keeps Bukkit from printing the usage message, even when
                    // handle did nothing.
                    handle(sender, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String lbl, String[] args)
                        throws IllegalArgumentException {
                    if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return Collections.emptyList();
                    if (!(sender instanceof Player) || !sender.hasPermission("donutscoreboard.toggle"))
                        return Collections.emptyList();
                    // Only the first argument is completed, offering each configured argument that
                    // starts with the typed prefix.
                    if (args.length == 1) {
                        List<String> matches = new ArrayList<>();
                        for (String option : Arrays.asList(plugin.getToggleArgEnable(), plugin.getToggleArgDisable())) {
                            // The configured arguments are stored lower-cased, so lower-casing the
                            // typed text matches them whatever case is typed.
                            if (option.startsWith(args[0].toLowerCase())) matches.add(option);
                        }
                        return matches;
                    }
                    return Collections.emptyList();
                }

                @Override
                public boolean testPermissionSilent(CommandSender target) {
                    // Bukkit's permission checks for this command go through this method, so while
                    // the config flag is off the command counts as unpermitted for every sender.
                    return plugin.getConfig().getBoolean("toggle.command-enabled", false) && target.hasPermission("donutscoreboard.toggle");
                }
            };
            // Registering with the fallback prefix donutscoreboard also makes the command
            // reachable as donutscoreboard:<alias>, and that prefixed form stays usable if another
            // command already holds the plain alias.
            commandMap.getClass().getMethod("register", String.class, Command.class)
                    .invoke(commandMap, "donutscoreboard", cmd);
        } catch (Exception ignored) {}
    }

    public void handle(CommandSender sender, String[] args) {
        // Non-player senders and a disabled toggle command get no reply; only a missing permission
        // produces a message.
        if (!(sender instanceof Player)) return;
        if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return;
        if (!sender.hasPermission("donutscoreboard.toggle")) {
            plugin.sendFeedback(sender, ChatColor.RED + "You don't have permission to use this command.",
                    DonutScoreboard.SoundType.ERROR);
            return;
        }
        Player player = (Player) sender;
        UUID id = player.getUniqueId();

        if (!plugin.getSettingsManager().canView(player)) {
            plugin.sendFeedback(player, ChatColor.RED + "You don't have permission to view the scoreboard.",
                    DonutScoreboard.SoundType.ERROR);
            return;
        }

        boolean enable;
        // Matching is case-insensitive. With no argument, or one matching neither word, the
        // current state is flipped: a hidden player is enabled and a shown one is disabled.
        if (args.length >= 1 && args[0].equalsIgnoreCase(plugin.getToggleArgEnable()))
            enable = true;
        else if (args.length >= 1 && args[0].equalsIgnoreCase(plugin.getToggleArgDisable()))
            enable = false;
        else
            enable = plugin.getHiddenPlayers().contains(id);

        // The world check applies only when showing, so hiding is still allowed in a disabled or
        // auto-disabled world.
        if (enable && (plugin.getSettingsManager().isWorldDisabled(player.getWorld())
                || plugin.getAutoWorldManager().isAutoDisabled(player.getWorld()))) {
            plugin.sendFeedback(player, ChatColor.RED + "Scoreboard is disabled in this world.",
                    DonutScoreboard.SoundType.ERROR);
            return;
        }

        String section = enable ? "toggle.enable" : "toggle.disable";
        String defaultChat = enable ? "&aYou have enabled scoreboard." : "&cYou have disabled scoreboard.";
        String rawChatMsg  = plugin.getConfig().getString(section + ".chat-message", defaultChat);
        // Without an actionbar-message key the action bar repeats the chat text.
        String rawBarMsg = plugin.getConfig().getString(section + ".actionbar-message", rawChatMsg);

        if (enable) {
            // Asking for the state the player is already in returns here, before the save and
            // before any feedback.
            if (!plugin.getHiddenPlayers().contains(id)) return;
            plugin.getHiddenPlayers().remove(id);
            // The player leaves the hidden set first, then the board is built and the per-player
            // updater started one tick later.
            plugin.scheduleMain(() -> {
                plugin.getScoreboardManager().buildBoard(player);
                plugin.schedulePlayerUpdater(player);
            }, 1L);
        } else {
            if (plugin.getHiddenPlayers().contains(id)) return;
            plugin.getHiddenPlayers().add(id);
            // The updater task, stored board and cached lines are dropped at once; the player is
            // put back on the server's main scoreboard a tick later, ignoring any error from that
            // switch.
            plugin.cancelAndRemoveTask(id);
            plugin.getPlayerBoards().remove(id);
            plugin.getLineCache().remove(id);
            plugin.scheduleMain(() -> {
                try {
                    player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                } catch (Exception ignored) {}
            }, 1L);
        }

        // Reached only when the hidden set actually changed.
        plugin.getSettingsManager().saveToggles();

        if (plugin.getConfig().getBoolean(section + ".chat-enabled", true) && rawChatMsg != null)
            player.sendMessage(DonutScoreboard.colorizeStatic(rawChatMsg));
        if (plugin.getConfig().getBoolean(section + ".actionbar-enabled", true) && rawBarMsg != null)
            plugin.sendActionBar(player, DonutScoreboard.colorizeStatic(rawBarMsg));
        if (plugin.getConfig().getBoolean(section + ".sound-enabled", true))
            plugin.playSound(player, plugin.getConfig().getString(section + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP"));
        // Titles stay off unless title-enabled is set; missing texts default to empty and the
        // timing values default to 10, 40 and 10.
        if (plugin.getConfig().getBoolean(section + ".title-enabled", false))
            plugin.sendTitle(player,
                    DonutScoreboard.colorizeStatic(plugin.getConfig().getString(section + ".title-message", "")),
                    DonutScoreboard.colorizeStatic(plugin.getConfig().getString(section + ".subtitle-message", "")),
                    plugin.getConfig().getInt(section + ".title-fade-in", 10),
                    plugin.getConfig().getInt(section + ".title-stay", 40),
                    plugin.getConfig().getInt(section + ".title-fade-out", 10));
    }
}
