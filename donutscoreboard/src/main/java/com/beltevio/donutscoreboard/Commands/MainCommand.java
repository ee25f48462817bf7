/*
 * Turns the admin subcommands of the plugin's command into changes to its config, world override
 * files, runtime settings and live scoreboards, and answers the sender through sendFeedback or
 * plain messages. handle lowercases the first argument and routes it to one handler. The sender
 * gets the help screen from sendInfo when there is no argument, when the donutscoreboard.admin
 * permission is missing, or when the word is unknown. The title, line and swap handlers edit a
 * world override when a player sender stands in a world that has one, and otherwise edit the
 * global config.yml; global edits run saveConfig, reloadConfig and loadSettings before
 * refreshAllBoards. Board builds are pushed one tick later through scheduleMain, and the import
 * path ends by calling doReload.
 */
package com.beltevio.donutscoreboard.Commands;

import com.beltevio.donutscoreboard.DonutScoreboard;
import com.beltevio.donutscoreboard.Managers.ExportImportManager;
import com.beltevio.donutscoreboard.Managers.WorldConfigLoader;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds only the plugin reference, so all the state it reads and writes lives in the plugin and
 * its managers, and one instance can serve every call.
 */
public class MainCommand {

    private final DonutScoreboard plugin;

    public MainCommand(DonutScoreboard plugin) { this.plugin = plugin; }

    /**
     * Dispatches one command call, where args[0] is the subcommand and later indexes are its
     * parameters. Each handler checks the array length before reading an index, so a short array
     * never reaches an out-of-range index.
     */
    public void handle(CommandSender sender, String[] args) {
        if (args.length == 0) { sendInfo(sender); return; }
        // The permission check comes after the empty case, so non-admins see the same help screen
        // whatever they type; sendInfo then leaves out the admin command list for them.
        if (!sender.hasPermission("donutscoreboard.admin")) { sendInfo(sender); return; }

        // Lowercasing makes the subcommand case-insensitive, so RELOAD and Reload both reach
        // doReload; later arguments are lowercased only where a handler does so itself.
        switch (args[0].toLowerCase()) {
            case "reload": doReload(sender); break;
            case "reset": doReset(sender); break;
            case "gui":
                // openMainGui takes a Player, so other senders such as the console are refused
                // here.
                if (!(sender instanceof Player)) { sender.sendMessage(ChatColor.RED + "Only players."); return; }
                plugin.scheduleMain(() -> plugin.openMainGui((Player) sender), 1L);
                break;
            case "interval": handleInterval(sender, args); break;
            case "title": handleTitleCommand(sender, args); break;
            case "line": handleLineCommand(sender, args); break;
            case "keyall": handleKeyallCommand(sender, args); break;
            case "world": handleWorldCommand(sender, args); break;
            case "auto-world": handleAutoWorldCommand(sender, args); break;
            case "animation": handleAnimationCommand(sender, args); break;
            case "style": handleStyleCommand(sender, args); break;
            case "toggle-placeholder": handleTogglePlaceholder(sender, args); break;
            case "export": handleExport(sender, args); break;
            case "import": handleImport(sender, args); break;
            case "debug": handleDebug(sender, args); break;
            case "condition": handleCondition(sender, args); break;
            case "scoreboard-numbers": handleScoreboardNumbers(sender, args); break;
            default: sendInfo(sender); break;
        }
    }

    /**
     * Re-reads config.yml and every loader, then brings each online player's board in line with
     * the new world settings. It removes boards where the world became disabled, builds them where
     * it became enabled, and rebuilds them with a cleared line cache where it stays enabled.
     * handleImport also ends here.
     */
    public void doReload(CommandSender sender) {
        plugin.reloadConfig();
        // validateConfig returns true when it had to repair the file; the second reloadConfig then
        // picks up the repaired copy before any setting is read from it.
        if (plugin.getSettingsManager().validateConfig()) {
            plugin.sendFeedback(sender, ChatColor.RED + "Config was broken and auto-repaired. Running full reload...", DonutScoreboard.SoundType.ERROR);
            plugin.reloadConfig();
        }
        // Copied before loadSettings runs, so the loop compares against the disabled-world set as
        // it stood before this reload rather than against the live set that loading may replace.
        Set<String> old = new HashSet<>(plugin.getDisabledWorlds());
        plugin.getSettingsManager().loadSettings();
        plugin.getWorldConfigLoader().load();
        plugin.getGroupConfigLoader().load();
        plugin.getAnimationManager().load();
        // Players still in a disabled world (was and now both true), and hidden or non-viewing
        // players in an enabled world, match no branch and are left as they are.
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean was = old.contains(p.getWorld().getName());
            // "now" also counts auto-disabled worlds, but "was" only reflects the explicit list,
            // so a player in an auto-disabled world is never treated as having had a board before.
            // A plugin switched off counts as disabled everywhere, so nobody keeps or gets a board.
            boolean now = !plugin.isPluginEnabled() || plugin.getSettingsManager().isWorldDisabled(p.getWorld()) ||
                    plugin.getAutoWorldManager().isAutoDisabled(p.getWorld());
            // Newly disabled: the board is dropped at once, without the one-tick delay used for
            // builds, and hidden players are included.
            if (!was && now) {
                plugin.getScoreboardManager().removeBoard(p);
            } else if (was && !now && !plugin.getHiddenPlayers().contains(p.getUniqueId()) &&
                    plugin.getSettingsManager().canView(p)) {
                // Became enabled: the board and its updater start a tick later, only for players
                // who have not hidden their board and pass canView.
                plugin.scheduleMain(() -> {
                    plugin.getScoreboardManager().buildBoard(p);
                    plugin.schedulePlayerUpdater(p);
                }, 1L);
            } else if (!now && !plugin.getHiddenPlayers().contains(p.getUniqueId()) &&
                    plugin.getSettingsManager().canView(p)) {
                // Reached only when the player was not in the old disabled set, because a visible
                // player who was disabled took the branch above. The cached lines are dropped
                // first so buildBoard renders from the reloaded config.
                plugin.scheduleMain(() -> {
                    plugin.getLineCache().remove(p.getUniqueId());
                    plugin.getScoreboardManager().buildBoard(p);
                    plugin.schedulePlayerUpdater(p);
                }, 1L);
            }
        }
        plugin.sendFeedback(sender, ChatColor.GREEN + "Config reloaded.", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Overwrites the data folder's config.yml with the bundled default (saveResource with replace
     * true), then runs the same loader chain as doReload. Unlike doReload it ignores
     * validateConfig's result and adds or removes no boards per world; refreshAllBoards does the
     * redraw.
     */
    public void doReset(CommandSender sender) {
        plugin.saveResource("config.yml", true);
        plugin.reloadConfig();
        plugin.getSettingsManager().validateConfig();
        plugin.getSettingsManager().loadSettings();
        plugin.getWorldConfigLoader().load();
        plugin.getGroupConfigLoader().load();
        plugin.getAnimationManager().load();
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(sender, ChatColor.GREEN + "Config has been reset.", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Sets the board refresh period. The value is saved in seconds under update-interval but given
     * to setUpdateInterval in ticks at 20 per second, so 5 becomes 100 ticks. Values of 0 or 61
     * are refused, and text such as 2.5 fails parsing.
     */
    private void handleInterval(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb interval <seconds>", DonutScoreboard.SoundType.ERROR); return; }
        try {
            int s = Integer.parseInt(args[1]);
            if (s < 1 || s > 60) { plugin.sendFeedback(sender, ChatColor.RED + "Must be 1-60.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.getConfig().set("update-interval", s);
            plugin.saveConfig();
            plugin.setUpdateInterval(s * 20L);
            // Each eligible player's updater is scheduled again after the period changes. Players
            // who hid their board, stand in a disabled or auto-disabled world, or fail canView are
            // skipped.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!plugin.getHiddenPlayers().contains(p.getUniqueId()) &&
                        !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                        && !plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())
                        && plugin.getSettingsManager().canView(p))
                    plugin.schedulePlayerUpdater(p);
            }
            plugin.sendFeedback(sender, ChatColor.GREEN + "Refresh rate set to " + s + "s.", DonutScoreboard.SoundType.SUCCESS);
        } catch (NumberFormatException e) {
            plugin.sendFeedback(sender, ChatColor.RED + "Not a number.", DonutScoreboard.SoundType.ERROR);
        }
    }

    /**
     * Edits or resets the scoreboard title. A player in a world with an override changes that
     * world's title through saveWorldTitle. The console, and players in other worlds, change
     * scoreboard.title in config.yml and reload settings so the new title is read back.
     */
    private void handleTitleCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb title <edit|reset>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        boolean isWorld = false; String worldName = null;
        if (sender instanceof Player) {
            // The override is looked up by the player's current world name; null means there is no
            // override and the global title is the target.
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName(); }
        }
        if (action.equals("reset")) {
            // Resetting a world override sets its title to the world's own name, so a world named
            // arena gets the title arena.
            if (isWorld) plugin.getWorldConfigLoader().saveWorldTitle(worldName, worldName);
            else { plugin.getConfig().set("scoreboard.title", "&#007DFC&lD&#0088FC&lo&#0092FC&ln&#009DFC&lu&#00A8FC&lt&#00B3FC&l S&#00BDFC&lM&#00C8FC&lP"); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Title reset.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("edit")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb title edit <text>", DonutScoreboard.SoundType.ERROR); return; }
            // Everything from args[2] onward is joined with single spaces, so a title may contain
            // spaces; colour codes are stored exactly as typed.
            String text = joinArgs(args, 2);
            if (isWorld) plugin.getWorldConfigLoader().saveWorldTitle(worldName, text);
            else { plugin.getConfig().set("scoreboard.title", text); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Title updated.", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    /**
     * Edits lines under the same target rule as the title. lines and keys are parallel lists: key
     * i names the config entry shown as line i+1. Both are fresh copies, so edits work on copies
     * and the cached lists are not changed in place here.
     */
    private void handleLineCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb line <edit|set|delete|empty|reset|add|swap>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // set is an alias: from here on it follows the edit branch, and the usage reply names
        // edit.
        if (action.equals("set")) action = "edit";
        // Swap is handed off before the lists are read, because handleSwapCommand reads its own
        // copies and expects a different argument layout.
        if (action.equals("swap")) { handleSwapCommand(sender, args); return; }

        boolean isWorld = false; String worldName = null; List<String> lines; List<String> keys;
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName(); lines = new ArrayList<>(ov.lines); keys = new ArrayList<>(ov.lineKeys); }
            else { lines = new ArrayList<>(plugin.getCachedLines()); keys = new ArrayList<>(plugin.getCachedLineKeys()); }
        } else { lines = new ArrayList<>(plugin.getCachedLines()); keys = new ArrayList<>(plugin.getCachedLineKeys()); }

        if (action.equals("reset")) {
            if (args.length >= 3) {
                int num; try { num = Integer.parseInt(args[2]); } catch (NumberFormatException e) { plugin.sendFeedback(sender, ChatColor.RED + "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
                if (num < 1 || num > keys.size()) { plugin.sendFeedback(sender, ChatColor.RED + "Line " + num + " doesn't exist.", DonutScoreboard.SoundType.ERROR); return; }
                String key = keys.get(num - 1);
                String defaultValue = getDefaultLineValue(isWorld, key);
                if (defaultValue == null) { plugin.sendFeedback(sender, ChatColor.RED + "Line " + num + " has no default value.", DonutScoreboard.SoundType.ERROR); return; }
                if (isWorld) {
                    // World overrides are rewritten whole: the current keys and lines are paired
                    // into an ordered map, one key is replaced, and saveWorldLines stores the map
                    // with the override's current title so the title is kept.
                    LinkedHashMap<String, String> m = buildLineMap(keys, lines); m.put(key, defaultValue);
                    plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, m);
                } else { plugin.getConfig().set("scoreboard.lines." + key, defaultValue); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(sender, ChatColor.GREEN + "Line " + num + " reset to default.", DonutScoreboard.SoundType.SUCCESS);
                return;
            } else {
                // With no number, all lines are reset. A world file takes the lines section of the
                // bundled example, the global config that of the bundled config.yml; every other
                // setting stays.
                if (isWorld) {
                    // The bundled example is written to the data folder without replacing an
                    // existing copy, and only its scoreboard.lines section is copied into the
                    // world file, which is otherwise saved unchanged. A missing world file means
                    // nothing is written. An exception anywhere in the copy ends it without a
                    // message.
                    File f = plugin.getWorldConfigLoader().getWorldFile(worldName);
                    if (f.exists()) {
                        try { plugin.saveResource("custom_worlds/example.yml", false);
                            File ex = new File(plugin.getDataFolder(), "custom_worlds/example.yml");
                            YamlConfiguration ey = YamlConfiguration.loadConfiguration(ex);
                            YamlConfiguration wy = new YamlConfiguration(); wy.load(f);
                            wy.set("scoreboard.lines", ey.getConfigurationSection("scoreboard.lines"));
                            wy.save(f);
                        } catch (Exception ignored) {} }
                    // The override is reloaded from disk in both cases, so its in-memory lines
                    // match the file before the boards are redrawn.
                    plugin.getWorldConfigLoader().reloadWorldOverride(worldName);
                } else {
                    // getResource reads from inside the plugin jar, so the data-folder config.yml
                    // is not replaced as doReset replaces it; only the lines section is taken from
                    // the bundled copy.
                    try (InputStream in = plugin.getResource("config.yml")) {
                        plugin.getConfig().set("scoreboard.lines", YamlConfiguration.loadConfiguration(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getConfigurationSection("scoreboard.lines"));
                    } catch (Exception ignored) {}
                    plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings();
                }
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(sender, ChatColor.GREEN + "Lines reset.", DonutScoreboard.SoundType.SUCCESS);
                return;
            }
        }

        // With no text the new line gets a white placeholder text; otherwise all arguments from
        // args[2] onward are joined.
        if (action.equals("add")) {
            String text = args.length >= 3 ? joinArgs(args, 2) : "&fYour text here";
            // Pick the first free key so an existing line is never overwritten
            int next = keys.size() + 1;
            while (keys.contains("line-" + next)) next++;
            // Worked example: with keys line-1, line-2 and line-4 the search starts at line-4,
            // finds it taken and uses line-5. With keys money and kills it gives line-3.
            String nk = "line-" + next;
            if (isWorld) {
                LinkedHashMap<String, String> m = buildLineMap(keys, lines); m.put(nk, text);
                plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, m);
            } else { plugin.getConfig().set("scoreboard.lines." + nk, text); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Line added.", DonutScoreboard.SoundType.SUCCESS);
            return;
        }

        if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb line " + action + " <number>", DonutScoreboard.SoundType.ERROR); return; }
        int num; try { num = Integer.parseInt(args[2]); } catch (NumberFormatException e) { plugin.sendFeedback(sender, ChatColor.RED + "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
        if (num < 1 || num > lines.size()) { plugin.sendFeedback(sender, ChatColor.RED + "Line " + num + " doesn't exist.", DonutScoreboard.SoundType.ERROR); return; }
        int idx = num - 1;

        if (action.equals("edit")) {
            if (args.length < 4) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb line edit <number> <text>", DonutScoreboard.SoundType.ERROR); return; }
            // The new text starts at args[3], after the number, so line edit 2 &aHello there
            // stores &aHello there under the second key.
            String text = joinArgs(args, 3);
            if (isWorld) {
                LinkedHashMap<String, String> m = buildLineMap(keys, lines); m.put(keys.get(idx), text);
                plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, m);
            } else { plugin.getConfig().set("scoreboard.lines." + keys.get(idx), text); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Line " + num + " updated.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("delete")) {
            if (isWorld) {
                // Removing the key from the map drops the line from the saved override; globally,
                // setting the path to null deletes the entry from config.yml.
                LinkedHashMap<String, String> m = buildLineMap(keys, lines); m.remove(keys.get(idx));
                plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, m);
            } else { plugin.getConfig().set("scoreboard.lines." + keys.get(idx), null); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Line " + num + " removed.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("empty")) {
            if (isWorld) {
                // Empty keeps the key and its position but stores an empty string, whereas delete
                // removes the key.
                LinkedHashMap<String, String> m = buildLineMap(keys, lines); m.put(keys.get(idx), "");
                plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, m);
            } else { plugin.getConfig().set("scoreboard.lines." + keys.get(idx), ""); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Line " + num + " cleared.", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    /**
     * Reads the bundled resource on each call and returns its text for scoreboard.lines.<key>. The
     * result is null when the resource is missing, the key has no entry, or reading throws, and
     * the caller treats null as no default.
     */
    private String getDefaultLineValue(boolean isWorld, String key) {
        String resourcePath = isWorld ? "custom_worlds/example.yml" : "config.yml";
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) return null;
            YamlConfiguration defaults =
                    YamlConfiguration.loadConfiguration(
                            new InputStreamReader(in, StandardCharsets.UTF_8));
            return defaults.getString("scoreboard.lines." + key, null);
        } catch (Exception e) { return null; }
    }

    /**
     * Swaps the texts of two lines while every key stays in place. Keys money and kills with texts
     * A and B, swapped 1 with 2, leave money = B and kills = A. Both numbers must lie within 1 to
     * lines.size() and differ.
     */
    private void handleSwapCommand(CommandSender sender, String[] args) {
        // The fixed layout is swap <a> with <b>: args[2] and args[4] are the numbers, and args[3]
        // must be the word with in any case.
        if (args.length < 5 || !args[3].equalsIgnoreCase("with")) {
            plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb line swap <n> with <n>", DonutScoreboard.SoundType.ERROR); return;
        }
        boolean isWorld = false; String worldName = null; List<String> lines; List<String> keys;
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName(); lines = new ArrayList<>(ov.lines); keys = new ArrayList<>(ov.lineKeys); }
            else { lines = new ArrayList<>(plugin.getCachedLines()); keys = new ArrayList<>(plugin.getCachedLineKeys()); }
        } else { lines = new ArrayList<>(plugin.getCachedLines()); keys = new ArrayList<>(plugin.getCachedLineKeys()); }
        int a, b;
        try { a = Integer.parseInt(args[2]); b = Integer.parseInt(args[4]); } catch (NumberFormatException e) { plugin.sendFeedback(sender, ChatColor.RED + "Not valid numbers.", DonutScoreboard.SoundType.ERROR); return; }
        if (a < 1 || a > lines.size() || b < 1 || b > lines.size()) { plugin.sendFeedback(sender, ChatColor.RED + "Out of range.", DonutScoreboard.SoundType.ERROR); return; }
        if (a == b) { plugin.sendFeedback(sender, ChatColor.RED + "Same line.", DonutScoreboard.SoundType.ERROR); return; }
        String tmp = lines.get(a - 1); lines.set(a - 1, lines.get(b - 1)); lines.set(b - 1, tmp);
        // A world override is written whole with its current title. Globally, every key is
        // rewritten with its value by index, not just the two swapped ones.
        if (isWorld) plugin.getWorldConfigLoader().saveWorldLines(worldName, plugin.getWorldConfigLoader().getOverride(worldName).title, buildLineMap(keys, lines));
        else { for (int i = 0; i < keys.size(); i++) plugin.getConfig().set("scoreboard.lines." + keys.get(i), lines.get(i)); plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings(); }
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(sender, ChatColor.GREEN + "Swapped line " + a + " with " + b + ".", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Lists, adds or removes the name patterns that AutoWorldManager uses to disable boards by
     * world. Only args[2] is taken as the pattern, so it is a single word. No boards are rebuilt
     * here; the change shows through isAutoDisabled checks such as those in doReload.
     */
    private void handleAutoWorldCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb auto-world <add|remove|list> [pattern]", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("list")) {
            List<String> patterns = plugin.getAutoWorldManager().getPatterns();
            if (patterns.isEmpty()) { sender.sendMessage(DonutScoreboard.colorizeStatic("&7No auto-disable patterns set.")); return; }
            sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lAuto-Disable Patterns:"));
            for (String p : patterns) sender.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + p));
        } else if (action.equals("add")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb auto-world add <pattern>", DonutScoreboard.SoundType.ERROR); return; }
            String pattern = args[2]; plugin.getAutoWorldManager().addPattern(pattern);
            plugin.sendFeedback(sender, ChatColor.GREEN + "Pattern '" + pattern + "' added.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("remove")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb auto-world remove <pattern>", DonutScoreboard.SoundType.ERROR); return; }
            String pattern = args[2];
            // removePattern reports whether the pattern was present, and that result picks the
            // success or not-found reply.
            if (plugin.getAutoWorldManager().removePattern(pattern)) plugin.sendFeedback(sender, ChatColor.GREEN + "Pattern '" + pattern + "' removed.", DonutScoreboard.SoundType.SUCCESS);
            else plugin.sendFeedback(sender, ChatColor.RED + "Pattern not found.", DonutScoreboard.SoundType.ERROR);
        } else plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb auto-world <add|remove|list> [pattern]", DonutScoreboard.SoundType.ERROR);
    }

    /**
     * Works on named animations from AnimationManager. Each action first checks exists, so an
     * unknown name gets a not-found reply before any read or write. setInterval and
     * deleteAnimation report through their boolean whether the change went through.
     */
    private void handleAnimationCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb animation <preview|interval|delete> <name>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("preview")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb animation preview <name>", DonutScoreboard.SoundType.ERROR); return; }
            String name = args[2];
            if (!plugin.getAnimationManager().exists(name)) { plugin.sendFeedback(sender, ChatColor.RED + "Animation '" + name + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            String frame = plugin.getAnimationManager().previewCurrentFrame(name);
            long interval = plugin.getAnimationManager().getInterval(name);
            sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lAnimation: &f" + name + " &8| &7Interval: &f" + interval + " &8| &7Frame: ") + DonutScoreboard.colorizeStatic(frame));
        } else if (action.equals("interval")) {
            if (args.length < 4) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb animation interval <name> <ticks>", DonutScoreboard.SoundType.ERROR); return; }
            String name = args[2];
            if (!plugin.getAnimationManager().exists(name)) { plugin.sendFeedback(sender, ChatColor.RED + "Animation '" + name + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            int ticks; try { ticks = Integer.parseInt(args[3]); } catch (NumberFormatException e) { plugin.sendFeedback(sender, ChatColor.RED + "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
            // The interval is a whole number of ticks, at least 1; 20 ticks is one second.
            if (ticks < 1) { plugin.sendFeedback(sender, ChatColor.RED + "Must be at least 1.", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getAnimationManager().setInterval(name, ticks)) plugin.sendFeedback(sender, ChatColor.GREEN + "Interval for '" + name + "' set to " + ticks + " ticks.", DonutScoreboard.SoundType.SUCCESS);
            else plugin.sendFeedback(sender, ChatColor.RED + "Failed to save.", DonutScoreboard.SoundType.ERROR);
        } else if (action.equals("delete")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb animation delete <name>", DonutScoreboard.SoundType.ERROR); return; }
            String name = args[2];
            if (!plugin.getAnimationManager().exists(name)) { plugin.sendFeedback(sender, ChatColor.RED + "Animation '" + name + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getAnimationManager().deleteAnimation(name)) plugin.sendFeedback(sender, ChatColor.GREEN + "Animation '" + name + "' deleted.", DonutScoreboard.SoundType.SUCCESS);
            else plugin.sendFeedback(sender, ChatColor.RED + "Failed to delete.", DonutScoreboard.SoundType.ERROR);
        } else plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb animation <preview|interval|delete> <name>", DonutScoreboard.SoundType.ERROR);
    }

    /**
     * Replaces the whole global layout with one of two built-in presets, new or old, in any case.
     * Setting scoreboard.lines to null first removes every existing line key, so no old line
     * survives beside the preset's keys. Only config.yml changes; world override files keep their
     * own lines.
     */
    private void handleStyleCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb style <new|old>", DonutScoreboard.SoundType.ERROR); return; }
        String style = args[1].toLowerCase();
        if (!style.equals("new") && !style.equals("old")) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb style <new|old>", DonutScoreboard.SoundType.ERROR); return; }
        plugin.getConfig().set("scoreboard.lines", null);
        if (style.equals("new")) {
            plugin.getConfig().set("scoreboard.title", "%donutscoreboard_player%");
            plugin.getConfig().set("scoreboard.lines.line1", "&#00FF00$ &f0");
            plugin.getConfig().set("scoreboard.lines.line2", "&#A503FC\u2605 &f0");
            plugin.getConfig().set("scoreboard.lines.line3", "&#FF0000\ud83d\udde1\ufe0f &f0");
            plugin.getConfig().set("scoreboard.lines.line4", "&#FC7703\u2620\ufe0f &f0");
            plugin.getConfig().set("scoreboard.lines.line5", "&#FFE600\u23da &f0");
        } else {
            // The old preset writes the same default title that title reset writes for the global
            // config, and gives each line its own named key.
            plugin.getConfig().set("scoreboard.title", "&#007DFC&lD&#0088FC&lo&#0092FC&ln&#009DFC&lu&#00A8FC&lt&#00B3FC&l S&#00BDFC&lM&#00C8FC&lP");
            plugin.getConfig().set("scoreboard.lines.spacer-top", " ");
            plugin.getConfig().set("scoreboard.lines.money", "&f&#00FF00&l$ &fMoney &#00FF000");
            plugin.getConfig().set("scoreboard.lines.shards", "&f&#A503FC\u2605 &fShards &#A503FC0");
            plugin.getConfig().set("scoreboard.lines.kills", "&f&#FF0000\ud83d\udde1 &fKills &#FF00000");
            plugin.getConfig().set("scoreboard.lines.deaths", "&f&#FC7703\u2620 &fDeaths &#FC77030");
            plugin.getConfig().set("scoreboard.lines.keyall", "&f&#00A6FF\u23db &fKeyall &#00A6FF%keyall%");
            plugin.getConfig().set("scoreboard.lines.playtime", "&f&#FFE600\u23da &fPlaytime &#FFE6000h 0s");
            plugin.getConfig().set("scoreboard.lines.team", "&#00A6FF\ud83e\ude93 &#FFFFFFTeam &#00A6FFN/A");
            plugin.getConfig().set("scoreboard.lines.spacer-mid", " ");
            plugin.getConfig().set("scoreboard.lines.footer", "&f&7NA East &7(&#00A6FF%ping%ms&7)");
        }
        // The config is saved, reloaded and re-read before refreshAllBoards, so the boards are
        // drawn from the new layout.
        plugin.saveConfig(); plugin.reloadConfig(); plugin.getSettingsManager().loadSettings();
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(sender, ChatColor.GREEN + "Style set to " + style + ".", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Sets the texts used for the on and off states of the toggle placeholder. The format, all
     * arguments from args[2] joined, is saved to config.yml and also passed to setToggleFormatOn
     * or setToggleFormatOff, so it takes effect without a reload.
     */
    private void handleTogglePlaceholder(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb toggle-placeholder <set-true|set-false> <format>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("set-true")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb toggle-placeholder set-true <format>", DonutScoreboard.SoundType.ERROR); return; }
            String format = joinArgs(args, 2);
            plugin.getConfig().set("toggle-placeholder.format-on", format); plugin.saveConfig(); plugin.setToggleFormatOn(format);
            plugin.sendFeedback(sender, ChatColor.GREEN + "Toggle ON format set to: " + DonutScoreboard.colorizeStatic(format), DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("set-false")) {
            if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb toggle-placeholder set-false <format>", DonutScoreboard.SoundType.ERROR); return; }
            String format = joinArgs(args, 2);
            plugin.getConfig().set("toggle-placeholder.format-off", format); plugin.saveConfig(); plugin.setToggleFormatOff(format);
            plugin.sendFeedback(sender, ChatColor.GREEN + "Toggle OFF format set to: " + DonutScoreboard.colorizeStatic(format), DonutScoreboard.SoundType.SUCCESS);
        } else plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb toggle-placeholder <set-true|set-false> <format>", DonutScoreboard.SoundType.ERROR);
    }

    /**
     * Adjusts the keyall countdown kept by the plugin. duration sets the full length; time either
     * restarts the countdown at that length or sets the time left. Times are parsed by
     * parseTimeLong from forms such as 30m, 2h or 1d, joined from the remaining arguments.
     */
    private void handleKeyallCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb keyall <time|duration>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("duration")) {
            // Without a value, the current duration is shown formatted before the usage hint.
            if (args.length < 3) {
                sender.sendMessage(ChatColor.GRAY + "Current: " + plugin.getCountdownManager().formatTime(plugin.getKeyallDuration()));
                plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb keyall duration <time>", DonutScoreboard.SoundType.ERROR);
                return;
            }
            int s = plugin.getCountdownManager().parseTimeLong(joinArgs(args,2));
            // A parse result below 1 is refused, so a zero duration cannot be set, whereas time
            // set below accepts 0.
            if (s < 1) { plugin.sendFeedback(sender, ChatColor.RED + "Not valid. Use: 30m, 2h, 1d, etc.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.setKeyallDuration(s);
            // The running countdown is clamped to the new duration: with 3600 left and a new
            // duration of 1800, the countdown becomes 1800.
            if (plugin.getKeyallCountdown() > plugin.getKeyallDuration()) plugin.setKeyallCountdown(plugin.getKeyallDuration());
            plugin.sendFeedback(sender, ChatColor.GREEN + "Duration set to " + plugin.getCountdownManager().formatTime(plugin.getKeyallDuration()) + ".", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("time") && args.length >= 3) {
            String ta = args[2].toLowerCase();
            // reset restarts the countdown at the full duration.
            if (ta.equals("reset")) { plugin.setKeyallCountdown(plugin.getKeyallDuration()); plugin.sendFeedback(sender, ChatColor.GREEN + "Time reset.", DonutScoreboard.SoundType.SUCCESS); }
            else if (ta.equals("set") && args.length >= 4) {
                int s = plugin.getCountdownManager().parseTimeLong(joinArgs(args,3));
                // time set accepts any value from 0 up to the current duration. A negative parse
                // result is reported as not valid, and a larger value is refused rather than
                // clamped.
                if (s < 0) plugin.sendFeedback(sender, ChatColor.RED + "Not valid.", DonutScoreboard.SoundType.ERROR);
                else if (s > plugin.getKeyallDuration()) plugin.sendFeedback(sender, ChatColor.RED + "More than duration.", DonutScoreboard.SoundType.ERROR);
                else { plugin.setKeyallCountdown(s); plugin.sendFeedback(sender, ChatColor.GREEN + "Time set to " + plugin.getKeyallFormatted() + ".", DonutScoreboard.SoundType.SUCCESS); }
            }
        }
    }

    /**
     * Lists loaded worlds, or turns boards off and on per world through the explicit
     * disabled-world list, which saveDisabledWorlds writes out after each change. Boards of
     * players already in the world are removed or rebuilt at once, so nobody has to change world
     * to see the effect.
     */
    private void handleWorldCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb world <enable|disable|list>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("list")) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lWorlds:"));
            // Each world gets at most one tag, checked in the order custom, disabled,
            // auto-disabled; a world with an override shows [custom] even if it is also disabled.
            for (World lw : Bukkit.getWorlds()) {
                boolean ov = plugin.getWorldConfigLoader().getOverride(lw.getName()) != null;
                boolean dis = plugin.getDisabledWorlds().contains(lw.getName());
                boolean autoDis = plugin.getAutoWorldManager().isAutoDisabled(lw.getName());
                String tag = ov ? DonutScoreboard.colorizeStatic(" &#00FF00[custom]") : dis ? DonutScoreboard.colorizeStatic(" &#FF0000[disabled]") :
                        autoDis ? DonutScoreboard.colorizeStatic(" &#FF7700[auto-disabled]") : "";
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + lw.getName()) + tag);
            }
            return;
        }
        if (args.length < 3) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb world " + action + " <world>", DonutScoreboard.SoundType.ERROR); return; }
        String wn = args[2];
        // enable and disable both need the World object to reach its players, so a name matching
        // no loaded world gets Not found.
        World world = Bukkit.getWorld(wn);
        // The world's own name is stored, as the lookup may match a name typed in another case.
        if (world != null) wn = world.getName();
        if (action.equals("disable")) {
            if (world == null) { plugin.sendFeedback(sender, ChatColor.RED + "Not found.", DonutScoreboard.SoundType.ERROR); return; }
            // The duplicate checks keep the list free of repeats and give a reply when nothing
            // would change.
            if (plugin.getDisabledWorlds().contains(wn)) { plugin.sendFeedback(sender, ChatColor.RED + "Already disabled.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.getDisabledWorlds().add(wn); plugin.getSettingsManager().saveDisabledWorlds();
            // Boards are removed straight away, without scheduling, for every player currently in
            // the world.
            for (Player p : world.getPlayers()) plugin.getScoreboardManager().removeBoard(p);
            plugin.sendFeedback(sender, ChatColor.GREEN + "Disabled in " + wn + ".", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("enable")) {
            if (world == null) { plugin.sendFeedback(sender, ChatColor.RED + "Not found.", DonutScoreboard.SoundType.ERROR); return; }
            if (!plugin.getDisabledWorlds().contains(wn)) { plugin.sendFeedback(sender, ChatColor.RED + "Already enabled.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.getDisabledWorlds().remove(wn); plugin.getSettingsManager().saveDisabledWorlds();
            // Only players not hidden and passing canView get a board, built one tick later
            // together with their updater.
            for (Player p : world.getPlayers()) {
                if (!plugin.getHiddenPlayers().contains(p.getUniqueId()) && plugin.getSettingsManager().canView(p))
                    plugin.scheduleMain(() -> { plugin.getScoreboardManager().buildBoard(p); plugin.schedulePlayerUpdater(p); }, 1L);
            }
            plugin.sendFeedback(sender, ChatColor.GREEN + "Enabled in " + wn + ".", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    /**
     * create writes a zip through ExportImportManager.exportToZip, whose null result means
     * failure. list shows the .zip files in the data folder's exports directory with their sizes.
     */
    private void handleExport(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb export <create|list>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();

        if (action.equals("create")) {
            File exportFile = ExportImportManager.exportToZip(plugin);
            if (exportFile != null) {
                plugin.sendFeedback(sender, ChatColor.GREEN + "Export created: " + exportFile.getName(), DonutScoreboard.SoundType.SUCCESS);
            } else {
                plugin.sendFeedback(sender, ChatColor.RED + "Failed to create export.", DonutScoreboard.SoundType.ERROR);
            }
        } else if (action.equals("list")) {
            File exportsDir = new File(plugin.getDataFolder(), "exports");
            if (!exportsDir.exists()) {
                plugin.sendFeedback(sender, ChatColor.RED + "No exports found.", DonutScoreboard.SoundType.ERROR); return;
            }
            // listFiles returns null when the path is not a readable directory, so null and an
            // empty array get the same reply.
            File[] exports = exportsDir.listFiles((dir, name) -> name.endsWith(".zip"));
            if (exports == null || exports.length == 0) {
                plugin.sendFeedback(sender, ChatColor.RED + "No exports found.", DonutScoreboard.SoundType.ERROR); return;
            }
            sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lExports:"));
            // Sizes are whole kilobytes by integer division: 1536 bytes shows as 1 KB and anything
            // under 1024 bytes as 0 KB.
            for (File f : exports)
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + f.getName() + " &8(&7" + (f.length() / 1024) + " KB&8)"));
        } else {
            plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb export <create|list>", DonutScoreboard.SoundType.ERROR);
        }
    }

    /**
     * args[1] is passed to importFromZip as the file name. On success the imported toggle and
     * keyall data are loaded into the running plugin before doReload rebuilds boards from the
     * imported config; on failure nothing is reloaded.
     */
    private void handleImport(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb import <filename>", DonutScoreboard.SoundType.ERROR); return; }

        boolean success = ExportImportManager.importFromZip(plugin, args[1]);
        if (success) {
            plugin.sendFeedback(sender, ChatColor.GREEN + "Import successful. Reloading...", DonutScoreboard.SoundType.SUCCESS);
            // The imported toggles.dat and keyall.dat take the place of the running state, which would
            // otherwise overwrite them at the next save.
            plugin.getHiddenPlayers().clear();
            plugin.getSettingsManager().loadToggles();
            plugin.getCountdownManager().loadKeyallCountdown();
            // doReload sends its own reply, so the sender sees both the import success and the
            // config-reloaded message.
            doReload(sender);
        } else {
            plugin.sendFeedback(sender, ChatColor.RED + "Failed to import: " + args[1], DonutScoreboard.SoundType.ERROR);
        }
    }

    /**
     * Shows a player sender how another online player's board resolves: the title, how many lines
     * survive filterConditionalLines out of all resolved lines, the first visible lines, and the
     * flags behind visibility.
     */
    private void handleDebug(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { plugin.sendFeedback(sender, ChatColor.RED + "Only players can use this command.", DonutScoreboard.SoundType.ERROR); return; }
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb debug <player>", DonutScoreboard.SoundType.ERROR); return; }

        // Bukkit.getPlayer finds online players only, so an offline name gets the not-found reply.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { plugin.sendFeedback(sender, ChatColor.RED + "Player not found.", DonutScoreboard.SoundType.ERROR); return; }

        sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lDebug Info for &f" + target.getName() + ":"));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Title: &f" + plugin.getScoreboardManager().resolveTitle(target)));

        List<String> configLines = plugin.getScoreboardManager().resolveLines(target);
        // Lines and keys are resolved for the target, not for the sender, so the counts match what
        // that player's board would use.
        List<String> filteredLines = plugin.getScoreboardManager().filterConditionalLines(target, configLines,
                plugin.getScoreboardManager().resolveLineKeys(target));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Lines: &f" + filteredLines.size() + "&7/&f" + configLines.size() + " &7(visible/total)"));

        // At most ten visible lines are listed, numbered from 1: with 14 visible lines only
        // entries 1 to 10 are printed.
        for (int i = 0; i < Math.min(filteredLines.size(), 10); i++) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("  &f[" + (i+1) + "] &7" + filteredLines.get(i)));
        }

        if (plugin.hasPlayerOverride(target)) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7&lPlayer Overrides Active"));
        }

        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Visible: &f" + plugin.isVisible(target)));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7World: &f" + target.getWorld().getName()));
        // resolveGroup is called once for the null check and again for the name; a null result
        // shows as none.
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Group: &f" + (plugin.getGroupConfigLoader().resolveGroup(target) != null ?
                plugin.getGroupConfigLoader().resolveGroup(target).name : "none")));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Scoreboard Numbers: &f" + (plugin.getScoreboardManager().isScoreboardNumbersVisible() ? "&aEnabled" : "&cDisabled")));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Auto-World Disabled: &f" + plugin.getAutoWorldManager().isAutoDisabled(target.getWorld())));
    }

    /**
     * Evaluates a condition expression, all arguments from args[2] joined, with the sender as the
     * player, through the scoreboard manager's evaluateCondition, and prints TRUE or FALSE.
     */
    private void handleCondition(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) { plugin.sendFeedback(sender, ChatColor.RED + "Only players can use this command.", DonutScoreboard.SoundType.ERROR); return; }
        if (args.length < 3 || !args[1].equalsIgnoreCase("test")) {
            plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb condition test <expression>", DonutScoreboard.SoundType.ERROR);
            return;
        }

        String expression = joinArgs(args, 2);
        Player player = (Player) sender;
        boolean result = plugin.getScoreboardManager().evaluateCondition(player, expression);

        sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lCondition Test:"));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Expression: &f" + expression));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Result: " + (result ? "&a&lTRUE" : "&c&lFALSE")));
    }

    /**
     * Switches whether scoreboard numbers are shown. The live flag on the scoreboard manager is
     * set and the value saved to scoreboard.numbers-visible, so the change applies without a
     * reload.
     */
    private void handleScoreboardNumbers(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb scoreboard-numbers <enable|disable>", DonutScoreboard.SoundType.ERROR); return; }

        String action = args[1].toLowerCase();
        if (action.equals("enable")) {
            plugin.getScoreboardManager().setScoreboardNumbersVisible(true);
            plugin.getConfig().set("scoreboard.numbers-visible", true);
            plugin.saveConfig();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Scoreboard numbers enabled.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("disable")) {
            plugin.getScoreboardManager().setScoreboardNumbersVisible(false);
            plugin.getConfig().set("scoreboard.numbers-visible", false);
            plugin.saveConfig();
            plugin.sendFeedback(sender, ChatColor.GREEN + "Scoreboard numbers disabled.", DonutScoreboard.SoundType.SUCCESS);
        } else {
            plugin.sendFeedback(sender, ChatColor.RED + "Usage: /dsb scoreboard-numbers <enable|disable>", DonutScoreboard.SoundType.ERROR);
        }
    }

    /**
     * Prints the plugin header with its version and the server version, then the toggle commands
     * if enabled, then the admin list only for holders of donutscoreboard.admin.
     */
    private void sendInfo(CommandSender sender) {
        String v = plugin.getDescription().getVersion();
        sender.sendMessage(" ");
        sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &8| &7v" + v + " &8| &#ECB172ExampleDev"));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Running on: &f" + plugin.getServerVersion()));
        sender.sendMessage(" ");

        // getBoolean with a default of false hides the toggle commands when the key is missing;
        // the lines use the configured alias and toggle words, not fixed text.
        if (plugin.getConfig().getBoolean("toggle.command-enabled", false)) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/" + plugin.getCommandAlias() + " " + plugin.getToggleArgEnable() + " &8- &7Show scoreboard"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/" + plugin.getCommandAlias() + " " + plugin.getToggleArgDisable() + " &8- &7Hide scoreboard"));
        }

        if (sender.hasPermission("donutscoreboard.admin")) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb reload &8- &7Reload config"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb reset &8- &7Reset config"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb gui &8- &7Open GUI"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb interval &f<seconds> &8- &7Refresh rate"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb title edit &f<text> &8- &7Edit title"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb title reset &8- &7Reset title"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line add &f[text] &8- &7Add line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line edit &f<n> <text> &8- &7Edit line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line set &f<n> <text> &8- &7Set line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line delete &f<n> &8- &7Remove line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line empty &f<n> &8- &7Clear line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line reset &f[n] &8- &7Reset line(s)"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line swap &f<n> &7with &f<n> &8- &7Swap lines"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall time set &f<time> &8- &7Set time"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall time reset &8- &7Reset time"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall duration &f<time> &8- &7Set duration"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world list &8- &7List worlds"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world disable &f<world> &8- &7Disable"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world enable &f<world> &8- &7Enable"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world list &8- &7List patterns"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world add &f<pattern> &8- &7Add pattern"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world remove &f<pattern> &8- &7Remove pattern"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation preview &f<name> &8- &7Preview"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation interval &f<name> <ticks> &8- &7Set interval"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation delete &f<name> &8- &7Delete"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb style &f<new|old> &8- &7Switch layout"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb toggle-placeholder set-true &f<format> &8- &7ON format"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb toggle-placeholder set-false &f<format> &8- &7OFF format"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb scoreboard-numbers &f<enable|disable> &8- &7Toggle numbers"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb export create &8- &7Create backup"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb export list &8- &7List exports"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb import &f<filename> &8- &7Import backup"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb debug &f<player> &8- &7Debug info"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb condition test &f<expression> &8- &7Test condition"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(DonutScoreboard.colorizeStatic("&#ECB172plugin-page.example"));
        sender.sendMessage(" ");
    }

    /**
     * Pairs keys and values by index into an insertion-ordered map, stopping at the shorter list:
     * keys a, b, c with values x, y give {a=x, b=y}. A repeated key keeps its first position but
     * takes the later value.
     */
    public LinkedHashMap<String, String> buildLineMap(List<String> keys, List<String> values) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keys.size() && i < values.size(); i++) m.put(keys.get(i), values.get(i));
        return m;
    }

    /**
     * Joins args from index from to the end with one space between: [line, edit, 2, &aHi, there]
     * from 3 gives &aHi there. A start at or past the end gives an empty string.
     */
    public String joinArgs(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) { if (i > from) sb.append(' '); sb.append(args[i]); }
        return sb.toString();
    }
}
