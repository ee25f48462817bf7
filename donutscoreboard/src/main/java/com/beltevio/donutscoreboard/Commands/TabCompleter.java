/*
 * Builds tab-completion suggestions for the plugin's command. It branches on how many arguments
 * are typed and on the first argument, and every match is a prefix match on the current argument.
 * Senders without donutscoreboard.admin get an empty list at every depth. Suggestions come from
 * fixed keyword lists, online player names, .zip files in the exports folder, disabled and loaded
 * worlds, and animation names. Line numbers and the current line or title text are also suggested,
 * read from the sender's world override when one exists and from the global config otherwise.
 */
package com.beltevio.donutscoreboard.Commands;

import com.beltevio.donutscoreboard.DonutScoreboard;
import com.beltevio.donutscoreboard.Managers.WorldConfigLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TabCompleter {

    private final DonutScoreboard plugin;

    public TabCompleter(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            // Without the permission, opts stays empty, so the filter below returns an empty list.
            if (sender.hasPermission("donutscoreboard.admin")) {
                opts.addAll(Arrays.asList("reload", "reset", "gui", "keyall", "world", "line", "title", "interval", "animation", "style", "toggle-placeholder", "scoreboard-numbers", "export", "import", "debug", "condition", "auto-world"));
            }
            List<String> r = new ArrayList<>();
            for (String o : opts) {
                // The typed argument is lower-cased but the keywords are not. All keywords are
                // already lowercase, so matching is effectively case-insensitive.
                if (o.startsWith(args[0].toLowerCase())) r.add(o);
            }
            return r;
        }
        if (!sender.hasPermission("donutscoreboard.admin")) return Collections.emptyList();
        // Lower-cased once here, so every branch below compares against lowercase subcommand
        // names.
        String sub = args[0].toLowerCase();
        if (args.length == 2) {
            List<String> opts = new ArrayList<>();
            if (sub.equals("keyall")) {
                opts.addAll(Arrays.asList("time", "duration"));
            }
            if (sub.equals("world")) {
                opts.addAll(Arrays.asList("enable", "disable", "list"));
            }
            if (sub.equals("line")) {
                opts.addAll(Arrays.asList("edit", "set", "delete", "empty", "reset", "add", "swap"));
            }
            if (sub.equals("title")) {
                opts.addAll(Arrays.asList("edit", "reset"));
            }
            if (sub.equals("animation")) {
                opts.addAll(Arrays.asList("preview", "interval", "delete"));
            }
            if (sub.equals("style")) {
                opts.addAll(Arrays.asList("new", "old"));
            }
            if (sub.equals("toggle-placeholder")) {
                opts.addAll(Arrays.asList("set-true", "set-false"));
            }
            if (sub.equals("scoreboard-numbers")) {
                opts.addAll(Arrays.asList("enable", "disable"));
            }
            if (sub.equals("export")) {
                opts.addAll(Arrays.asList("create", "list"));
            }
            // Returns early with player names instead of adding to opts. The match ignores case,
            // but suggestions keep the players' real capitalisation.
            if (sub.equals("debug")) {
                List<String> r = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) r.add(p.getName());
                }
                return r;
            }
            if (sub.equals("condition")) {
                opts.add("test");
            }
            if (sub.equals("auto-world")) {
                opts.addAll(Arrays.asList("add", "remove", "list"));
            }
            if (sub.equals("import")) {
                // A missing folder, or a null from listFiles (not a directory, or an I/O error),
                // yields no suggestions rather than an exception.
                File exportsDir = new File(plugin.getDataFolder(), "exports");
                if (!exportsDir.exists()) return Collections.emptyList();
                File[] exports = exportsDir.listFiles((dir, fileName) -> fileName.endsWith(".zip"));
                if (exports == null) return Collections.emptyList();
                List<String> r = new ArrayList<>();
                for (File f : exports) {
                    if (f.getName().toLowerCase().startsWith(args[1].toLowerCase())) r.add(f.getName());
                }
                return r;
            }
            // Filters whichever keyword list the branches above filled. An unrecognised subcommand
            // leaves opts empty and gives an empty result.
            List<String> r = new ArrayList<>();
            for (String o : opts) {
                if (o.startsWith(args[1].toLowerCase())) r.add(o);
            }
            return r;
        }
        if (args.length == 3) {
            if (sub.equals("keyall") && args[1].equalsIgnoreCase("time")) {
                List<String> r = new ArrayList<>();
                for (String o : Arrays.asList("set", "reset")) {
                    if (o.startsWith(args[2].toLowerCase())) r.add(o);
                }
                return r;
            }
            // enable suggests only worlds that are currently disabled, and disable only loaded
            // worlds that are not yet disabled. Any other action, such as list, yields nothing.
            if (sub.equals("world")) {
                String action = args[1].toLowerCase();
                List<String> r = new ArrayList<>();
                if (action.equals("enable")) {
                    for (String wn : plugin.getDisabledWorlds()) {
                        if (wn.toLowerCase().startsWith(args[2].toLowerCase())) r.add(wn);
                    }
                } else if (action.equals("disable")) {
                    for (World bw : Bukkit.getWorlds()) {
                        if (!plugin.getDisabledWorlds().contains(bw.getName()) &&
                                bw.getName().toLowerCase().startsWith(args[2].toLowerCase())) r.add(bw.getName());
                    }
                }
                return r;
            }
            if (sub.equals("line")) {
                String action = args[1].toLowerCase();
                // add is left out, so "line add" at this depth falls through the checks below and
                // ends with an empty list.
                if (action.equals("edit") || action.equals("set") || action.equals("delete") || action.equals("empty") || action.equals("swap") || action.equals("reset")) {
                    int c = getContextLineCount(sender);
                    List<String> r = new ArrayList<>();
                    // Suggests 1-based line numbers from 1 to the context line count. With 12
                    // lines and "1" typed, the result is 1, 10, 11 and 12.
                    for (int i = 1; i <= c; i++) {
                        String s = String.valueOf(i);
                        if (s.startsWith(args[2])) r.add(s);
                    }
                    return r;
                }
            }
            // Offers the whole current title as one suggestion, so the admin can edit it in place
            // instead of retyping it.
            if (sub.equals("title") && args[1].equalsIgnoreCase("edit")) {
                String current = getContextTitleForSender(sender);
                if (args[2].isEmpty() || current.toLowerCase().startsWith(args[2].toLowerCase())) {
                    return Collections.singletonList(current);
                }
                return Collections.emptyList();
            }
            // Every animation action (preview, interval, delete) gets the same list of animation
            // names.
            if (sub.equals("animation")) {
                List<String> r = new ArrayList<>();
                for (String name : plugin.getAnimationManager().getAnimationNames()) {
                    if (name.toLowerCase().startsWith(args[2].toLowerCase())) r.add(name);
                }
                return r;
            }
            if (sub.equals("toggle-placeholder")) {
                String action = args[1].toLowerCase();
                if (action.equals("set-true")) {
                    String current = plugin.getToggleFormatOn();
                    if (args[2].isEmpty() || current.toLowerCase().startsWith(args[2].toLowerCase())) return Collections.singletonList(current);
                } else if (action.equals("set-false")) {
                    String current = plugin.getToggleFormatOff();
                    if (args[2].isEmpty() || current.toLowerCase().startsWith(args[2].toLowerCase())) return Collections.singletonList(current);
                }
                return Collections.emptyList();
            }
        }
        // Suggests the existing text of the chosen line. The number is 1-based, so "3" reads index
        // 2. A non-numeric or out-of-range number gives an empty list.
        if (args.length == 4 && sub.equals("line") && (args[1].equalsIgnoreCase("edit") || args[1].equalsIgnoreCase("set"))) {
            try {
                int num = Integer.parseInt(args[2]);
                List<String> lines = getContextLinesForSender(sender);
                if (num >= 1 && num <= lines.size()) {
                    String current = lines.get(num - 1);
                    if (args[3].isEmpty() || current.toLowerCase().startsWith(args[3].toLowerCase())) {
                        return Collections.singletonList(current);
                    }
                }
            } catch (NumberFormatException e) { /* ignore */ }
            return Collections.emptyList();
        }
        if (args.length == 4 && sub.equals("line") && args[1].equalsIgnoreCase("swap")) {
            List<String> r = new ArrayList<>();
            if ("with".startsWith(args[3].toLowerCase())) r.add("with");
            return r;
        }
        // The second line number is offered only after the literal "with" has been typed as the
        // fourth argument.
        if (args.length == 5 && sub.equals("line") && args[1].equalsIgnoreCase("swap") && args[3].equalsIgnoreCase("with")) {
            int c = getContextLineCount(sender);
            List<String> r = new ArrayList<>();
            for (int i = 1; i <= c; i++) {
                String s = String.valueOf(i);
                if (s.startsWith(args[4])) r.add(s);
            }
            return r;
        }
        return Collections.emptyList();
    }

    /**
     * For a player sender, a world override for the sender's current world takes priority. The
     * console always gets the global cached lines. This matches getContextLinesForSender, so the
     * numbers offered line up with the text the edit branch reads.
     */
    private int getContextLineCount(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines.size();
        }
        return plugin.getCachedLines().size();
    }

    private List<String> getContextLinesForSender(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines;
        }
        return plugin.getCachedLines();
    }

    private String getContextTitleForSender(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.title;
        }
        // The empty default keeps the toLowerCase call at the title completion from meeting a null
        // title when the config has no scoreboard.title.
        return plugin.getConfig().getString("scoreboard.title", "");
    }
}
