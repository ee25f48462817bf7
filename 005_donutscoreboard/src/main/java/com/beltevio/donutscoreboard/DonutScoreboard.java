/*
 * Shows each player a personal sidebar scoreboard whose lines come from config.yml, fills in
 * statistics and a looping keyall countdown, and redraws changed lines on a per-player repeating
 * task. onEnable loads settings, stored toggles and a blank number format, then builds a board for
 * each eligible online player. Per-player state lives in UUID-keyed concurrent maps that all of
 * these paths keep in step: build, refresh, the toggle command, admin commands, a chest-menu GUI
 * with chat input, and world change, join and quit. Whenever a board is dropped, its task, board
 * and line cache are removed together, and the player is put back on the main scoreboard one tick
 * later.
 */
package com.beltevio.donutscoreboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Registers itself as its own event listener in onEnable, so the annotated handlers below run only
 * after that call.
 */
public final class DonutScoreboard extends JavaPlugin implements Listener {

    /**
     * Fifteen distinct colour-code strings used as invisible score entries, one per sidebar line.
     * Each line's text is carried by a team prefix and suffix, so the array length caps the
     * sidebar at fifteen lines.
     */
    private static final String[] SLOT_ENTRIES = {
            "§0","§1","§2","§3","§4","§5","§6","§8","§9","§a","§b","§c","§d","§e","§f"
    };

    /**
     * Matches "&#" followed by exactly six hex digits; colorizeStatic rewrites each match into the
     * section-sign form the client reads.
     */
    private static final java.util.regex.Pattern HEX_PATTERN =
            java.util.regex.Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Gates every admin subcommand, their tab suggestions, and the admin part of the help text.
     */
    private static final String PERMISSION = "donutscoreboard.reload";
    /**
     * Keyall countdown length in seconds; it is the reset value, the wrap value after zero, and
     * the upper bound accepted by every time-setting path.
     */
    private static final int KEYALL_MAX = 3600;

    // GUI titles
    private static final String GUI_MAIN    = "Configuration";
    /**
     * onInventoryClick recognises the three menus by these exact title strings, so changing a
     * title changes which views it handles.
     */
    private static final String GUI_KEYALL  = "Keyall Configuration";
    private static final String GUI_WORLDS  = "Worlds Configuration";

    /**
     * One scoreboard per player, built by buildBoard. An entry here is what marks a player as
     * having a live board; the updater task checks for it before each refresh.
     */
    private final ConcurrentHashMap<java.util.UUID, Scoreboard>  playerBoards  = new ConcurrentHashMap<>();
    /**
     * Last text written to each line for a player, indexed like cachedLines. refreshBoard skips a
     * team update when the new text matches, so only changed lines are sent.
     */
    private final ConcurrentHashMap<java.util.UUID, String[]>         lineCache     = new ConcurrentHashMap<>();
    /**
     * Repeating updater task per player, stored as Object and cancelled through cancelTask, which
     * ignores anything that is not a BukkitTask.
     */
    private final ConcurrentHashMap<java.util.UUID, Object>           playerTasks   = new ConcurrentHashMap<>();
    /**
     * Players who chose to hide the board, loaded from and saved to toggles.dat as one UUID per
     * line.
     */
    private final Set<java.util.UUID>               hiddenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Pending GUI action per player ("keyall_change", "world_enable" or "world_disable"); onChat
     * removes the entry, so only the next chat message is consumed.
     */
    private final ConcurrentHashMap<java.util.UUID, String>           pendingChat   = new ConcurrentHashMap<>();
    /**
     * The menu inventory most recently opened for each player. Clicks are acted on only when the
     * viewed top inventory is this exact instance; the entry is replaced on each open and dropped
     * on quit.
     */
    private final ConcurrentHashMap<java.util.UUID, Inventory>        openGuis      = new ConcurrentHashMap<>();

    /**
     * Seconds left, decremented once per second by startCountdown and read by the scoreboard lines
     * and the PlaceholderAPI expansion.
     */
    private volatile int keyallCountdown = KEYALL_MAX;
    /**
     * Raw configured line templates. The list is swapped as a whole on each load, so a reader that
     * takes one reference sees a consistent snapshot.
     */
    private volatile java.util.List<String>           cachedLines    = Collections.emptyList();
    /**
     * Ticks between refreshes for each player's updater; it is read when a task is scheduled, so a
     * new value applies only to tasks scheduled afterwards.
     */
    private volatile long updateInterval = 10L;
    /**
     * Name of the toggle command registered at startup; it also appears in the enable log line.
     */
    private volatile String commandAlias  = "donutscoreboard";
    /**
     * Read on enable, on join and on world change; when false, no new boards are built on those
     * paths.
     */
    private volatile boolean pluginEnabled = true;

    // Disabled worlds, by name as given
    private Set<String> disabledWorlds = ConcurrentHashMap.newKeySet();

    // ── Blank number format ───────────────────────────────────────────────────
    private Object paperBlankFormat = null;
    /**
     * At most one of these is set by loadNumberFormats, Paper's first; applyBlankFormat uses
     * whichever is present to hide the score numbers beside sidebar lines.
     */
    private Object nmsBlankFormat   = null;

    // toggles.dat file reference
    private java.io.File toggleFile;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Order matters: the default config must exist before it is validated, settings and
        // toggles must be loaded before boards are built, and commandAlias must be set before
        // registerAlias reads it.
        saveDefaultConfig();
        validateConfig();
        loadSettings();
        loadToggles();
        loadNumberFormats();
        registerAlias(commandAlias);

        // The expansion is registered only when PlaceholderAPI is installed, so the plugin also
        // runs without it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new KeyallExpansion(this).register();
            getLogger().info("Hooked into PlaceholderAPI.");
        }

        Bukkit.getPluginManager().registerEvents(this, this);

        // Covers players who are already online when the plugin enables; building is deferred one
        // tick through the scheduler.
        if (pluginEnabled) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld())) {
                    runOnPlayer(p, () -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
            }
        }

        // The countdown starts whatever pluginEnabled is set to, so the keyall placeholder keeps
        // ticking even when boards are off.
        startCountdown();
        getLogger().info("DonutScoreboard enabled on Spigot/Paper/Purpur/Bukkit. Numbers: "
                + (paperBlankFormat == null && nmsBlankFormat == null ? "OFF" : "ON") + ". Alias: /" + commandAlias);
    }

    @Override
    public void onDisable() {
        // Writes the hidden set before shutdown, which also saves players hidden by
        // toggle.default-on on join, since that path does not save.
        saveToggles();
        for (Object task : playerTasks.values()) { cancelTask(task); }
        playerTasks.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Puts the player back on the main scoreboard so no plugin board stays attached after
            // disable. This is done at once, as a disabled plugin can schedule no task.
            try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception e) {}
        }
        playerBoards.clear();
        lineCache.clear();
    }

    // ── Settings & alias ──────────────────────────────────────────────────────

    private void loadSettings() {
        pluginEnabled   = getConfig().getBoolean("enabled", true);
        // Values below 1 are raised to 1 tick; for example, 0 or -5 in the config both give an
        // interval of 1.
        updateInterval  = Math.max(1L, getConfig().getLong("update-interval", 10L));
        cachedLines     = readRawLines();

        String raw = getConfig().getString("toggle.command", "sb");
        String validated = validateAlias(raw);
        // Keeps the alias only if validation left it unchanged apart from trim and lowercase. For
        // example, " SB" becomes "sb" and is kept, while "sb1" or a null value makes validateAlias
        // return "donutscoreboard", which differs, so "sb" is used.
        if (!validated.equals(raw != null ? raw.trim().toLowerCase() : "")) {
            getLogger().warning("Invalid toggle-command \"" + raw + "\" — using /sb.");
            validated = "sb";
        }
        commandAlias = validated;

        // Load disabled worlds
        disabledWorlds.clear();
        // World names are stored exactly as written in the config, and later lookups compare them
        // case-sensitively.
        java.util.List<String> dw = getConfig().getStringList("disabled-worlds");
        disabledWorlds.addAll(dw);
    }

    /**
     * Accepts one to ten lowercase ASCII letters after trimming and lowercasing; anything else,
     * including null or empty, yields "donutscoreboard".
     */
    private String validateAlias(String raw) {
        if (raw == null) return "donutscoreboard";
        String c = raw.trim().toLowerCase();
        if (c.isEmpty() || c.length() > 10 || !c.matches("[a-z]+")) return "donutscoreboard";
        return c;
    }

    private boolean isWorldDisabled(World world) {
        // A null world is treated as enabled.
        return world != null && disabledWorlds.contains(world.getName());
    }

    private void registerAlias(String alias) {
        try {
            // The server's command map is reached through reflection on the server object, because
            // Bukkit's public API exposes no getter for it.
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            org.bukkit.command.Command cmd = new org.bukkit.command.Command(
                    alias, "Show or hide your scoreboard",
                    "/" + alias + " [enable|disable]", Collections.emptyList()) {
                @Override
                public boolean execute(CommandSender sender, String lbl, String[] args) {
                    handleToggleCommand(sender, args);
                    return true;
                }
                @Override
                public java.util.List<String> tabComplete(CommandSender sender, String lbl, String[] args) {
                    if (args.length == 1) {
                        java.util.List<String> result = new java.util.ArrayList<>();
                        for (String o : Arrays.asList("enable", "disable"))
                            if (o.startsWith(args[0].toLowerCase())) result.add(o);
                        return result;
                    }
                    return Collections.emptyList();
                }
            };
            // Registers under the fallback prefix "donutscoreboard", so the command also answers
            // as /donutscoreboard:<alias>; any failure is only logged, leaving the toggle command
            // missing.
            commandMap.getClass().getMethod("register", String.class, org.bukkit.command.Command.class)
                    .invoke(commandMap, "donutscoreboard", cmd);
        } catch (Exception e) {
            getLogger().warning("Failed to register toggle command /" + alias + ": " + e.getMessage());
        }
    }

    // ── Toggle command ────────────────────────────────────────────────────────

    private void handleToggleCommand(CommandSender sender, String[] args) {
        // Console and other non-player senders get no reply at all.
        if (!(sender instanceof Player player)) return;

        // When toggle.command-enabled is false, the command silently does nothing for everyone.
        if (!getConfig().getBoolean("toggle.command-enabled", true)) return;

        java.util.UUID id = player.getUniqueId();

        // Determine enable/disable: from args or toggle current state
        boolean enable;
        // With no argument or an unknown one, the command flips the current state: a hidden player
        // is enabled, a visible one is hidden.
        if (args.length >= 1 && args[0].equalsIgnoreCase("enable")) {
            enable = true;
        } else if (args.length >= 1 && args[0].equalsIgnoreCase("disable")) {
            enable = false;
        } else {
            // Toggle based on current state
            enable = hiddenPlayers.contains(id);
        }

        // Read feedback from config
        String section = enable ? "toggle.enable" : "toggle.disable";
        // Message, sound and display flags come from toggle.enable or toggle.disable depending on
        // the direction chosen above.
        String rawMsg  = getConfig().getString(section + ".message",
                enable ? "&aYou have enabled scoreboard." : "&cYou have disabled scoreboard.");
        String msg     = colorizeStatic(rawMsg);
        String soundName = getConfig().getString(section + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        boolean inChat   = getConfig().getBoolean(section + ".show-in-chat", true);
        boolean inBar    = getConfig().getBoolean(section + ".show-in-actionbar", true);

        // Apply toggle
        if (enable) {
            // A request that matches the current state returns here, before saving and before any
            // feedback, so the player sees no message.
            if (!hiddenPlayers.contains(id)) return; // already enabled
            hiddenPlayers.remove(id);
            // In a disabled world the board waits until the player reaches an enabled one.
            if (!isWorldDisabled(player.getWorld()))
                runOnPlayer(player, () -> { buildBoard(player); schedulePlayerUpdater(player); }, 1L);
        } else {
            if (hiddenPlayers.contains(id)) return; // already disabled
            hiddenPlayers.add(id);
            // Task, board and cache are removed at once so the updater finds no board on its next
            // run; the scoreboard switch itself waits one tick.
            cancelTask(playerTasks.remove(id));
            playerBoards.remove(id);
            lineCache.remove(id);
            runOnPlayer(player, () -> {
                try { player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ex) {}
            }, 1L);
        }
        // The whole hidden set is rewritten to toggles.dat after each real change.
        saveToggles();

        // Feedback — chat
        if (inChat) player.sendMessage(msg);

        // Feedback — actionbar
        if (inBar) {
            try {
                // Paper's sendActionBar is looked up reflectively; where it is missing, the code
                // falls back to Spigot's bungee chat component API, and if both fail the action
                // bar is skipped.
                Method m = player.getClass().getMethod("sendActionBar", String.class);
                m.invoke(player, msg);
            } catch (Exception ex) {
                try {
                    Class<?> tc  = Class.forName("net.md_5.bungee.api.ChatMessageType");
                    Class<?> cc  = Class.forName("net.md_5.bungee.api.chat.TextComponent");
                    Class<?> bc  = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
                    Object ab    = tc.getField("ACTION_BAR").get(null);
                    Object comp  = cc.getConstructor(String.class).newInstance(msg);
                    Object sp    = player.getClass().getMethod("spigot").invoke(player);
                    sp.getClass().getMethod("sendMessage", tc, bc).invoke(sp, ab, comp);
                } catch (Exception ignored) {}
            }
        }

        // Feedback — sound
        final String sn = soundName;
        // Sound.valueOf throws on an unknown name from the config; that exception is swallowed, so
        // a bad name only means no sound.
        runOnPlayer(player, () -> {
            try { Sound sound = Sound.valueOf(sn); player.playSound(player.getLocation(), sound, 1f, 1f); }
            catch (Exception ignored) {}
        }, 1L);
    }

    // ── Command & Tab completion ──────────────────────────────────────────────

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return buildTabComplete(sender, args);
    }

    /**
     * Each level filters its options by a case-insensitive prefix of the typed argument; players
     * without the permission get no suggestions.
     */
    private java.util.List<String> buildTabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            java.util.List<String> opts = new java.util.ArrayList<>();
            if (sender.hasPermission(PERMISSION)) opts.addAll(Arrays.asList("reload","reset","gui","keyall","world"));
            java.util.List<String> result = new java.util.ArrayList<>();
            for (String o : opts) if (o.startsWith(args[0].toLowerCase())) result.add(o);
            return result;
        }
        if (args.length == 2 && sender.hasPermission(PERMISSION)) {
            String sub = args[0].toLowerCase();
            java.util.List<String> opts = new java.util.ArrayList<>();
            if (sub.equals("keyall")) opts.add("time");
            if (sub.equals("world"))  opts.addAll(Arrays.asList("enable","disable"));
            java.util.List<String> result = new java.util.ArrayList<>();
            for (String o : opts) if (o.startsWith(args[1].toLowerCase())) result.add(o);
            return result;
        }
        // Third argument after "keyall time" offers "set" and "reset".
        if (args.length == 3 && sender.hasPermission(PERMISSION)
                && args[0].equalsIgnoreCase("keyall") && args[1].equalsIgnoreCase("time")) {
            java.util.List<String> opts = Arrays.asList("set","reset");
            java.util.List<String> result = new java.util.ArrayList<>();
            for (String o : opts) if (o.startsWith(args[2].toLowerCase())) result.add(o);
            return result;
        }
        // world enable <world> & world disable <world>
        if (args.length == 3 && sender.hasPermission(PERMISSION)
                && args[0].equalsIgnoreCase("world")) {
            String sub = args[1].toLowerCase();
            java.util.List<String> result = new java.util.ArrayList<>();
            if (sub.equals("enable")) {
                // Only worlds currently disabled are offered after "enable", and only enabled
                // loaded worlds after "disable".
                for (String w : disabledWorlds) if (w.startsWith(args[2].toLowerCase())) result.add(w);
            } else if (sub.equals("disable")) {
                for (World w : Bukkit.getWorlds()) {
                    if (!disabledWorlds.contains(w.getName()) && w.getName().startsWith(args[2].toLowerCase()))
                        result.add(w.getName());
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the main command is handled here; the toggle alias runs through its own Command
        // object. Returning true means Bukkit never prints a usage message.
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return true;
        handleCommand(sender, args);
        return true;
    }

    private void handleCommand(CommandSender sender, String[] args) {
        // A bare command and any subcommand from a sender without permission both show the help
        // text.
        if (args.length == 0) { sendInfo(sender); return; }
        String sub = args[0].toLowerCase();

        if (!sender.hasPermission(PERMISSION)) {
            sendInfo(sender); return;
        }

        // reload
        if (sub.equals("reload")) {
            reloadConfig();
            // validateConfig returns true when the file was broken and has already been
            // regenerated; cachedLines is then emptied, so refreshes write no lines until settings
            // are loaded again.
            boolean broken = validateConfig();
            if (broken) {
                cachedLines = Collections.emptyList();
                sendFeedback(sender, ChatColor.RED + "Config.yml is broken.", SoundType.ERROR);
            } else {
                loadSettings();
                // Players in a world disabled now lose their board; the others get it rebuilt with
                // an updater, which also covers worlds enabled now.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (isWorldDisabled(p.getWorld())) {
                        // Same teardown as a world disable: task, board and cache are dropped now,
                        // and the main scoreboard is restored one tick later.
                        cancelTask(playerTasks.remove(p.getUniqueId())); playerBoards.remove(p.getUniqueId()); lineCache.remove(p.getUniqueId());
                        runOnPlayer(p, () -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ex) {} }, 1L);
                    } else if (!hiddenPlayers.contains(p.getUniqueId()))
                        runOnPlayer(p, () -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
                sendFeedback(sender, ChatColor.GREEN + "DonutScoreboard configuration has been reloaded.", SoundType.SUCCESS);
            }
            return;
        }

        // reset
        if (sub.equals("reset")) {
            // Overwrites config.yml with the bundled default and rebuilds boards for visible
            // players in enabled worlds; the line cache is cleared first so every line is redrawn.
            saveResource("config.yml", true);
            reloadConfig();
            validateConfig();
            loadSettings();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()))
                    runOnPlayer(p, () -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
            }
            sendFeedback(sender, ChatColor.GREEN + "DonutScoreboard has been reset.", SoundType.SUCCESS);
            return;
        }

        // gui
        if (sub.equals("gui")) {
            if (!(sender instanceof Player player)) { sender.sendMessage(ChatColor.RED + "Only players can open the GUI."); return; }
            runOnPlayer(player, () -> openMainGui(player), 1L);
            return;
        }

        // keyall time set <time> | reset
        if (sub.equals("keyall") && args.length >= 3 && args[1].equalsIgnoreCase("time")) {
            // Wrong or missing words after "keyall time" fall through to a silent return rather
            // than to the help text.
            String action = args[2].toLowerCase();
            if (action.equals("reset")) {
                keyallCountdown = KEYALL_MAX;
                sendFeedback(sender, ChatColor.GREEN + "Keyall time has been reset.", SoundType.SUCCESS);
                return;
            }
            if (action.equals("set") && args.length >= 4) {
                // Remaining arguments are rejoined, so "set 5m 30s" parses the same as "set
                // 5m30s", giving 330 seconds.
                String joined = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
                int seconds = parseTime(joined);
                // Out-of-range or unparseable input returns without any message.
                if (seconds < 0 || seconds > KEYALL_MAX) return;
                keyallCountdown = seconds;
                sendFeedback(sender, ChatColor.GREEN + "Keyall time set to " + getKeyallFormatted() + ".", SoundType.SUCCESS);
                return;
            }
            return;
        }

        // world disable <world> | enable <world>
        if (sub.equals("world") && args.length >= 3) {
            String action = args[1].toLowerCase();
            String worldName = args[2];
            // Bukkit.getWorld finds only loaded worlds, so an unloaded world counts as not
            // existing for both actions.
            World world = Bukkit.getWorld(worldName);
            // The world's own name is stored and shown, as the lookup may match another case.
            if (world != null) worldName = world.getName();

            if (action.equals("disable")) {
                if (world == null) {
                    sendFeedback(sender, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
                    return;
                }
                if (disabledWorlds.contains(worldName)) {
                    sendFeedback(sender, ChatColor.RED + "This world is already disabled.", SoundType.ERROR);
                    return;
                }
                disabledWorlds.add(worldName);
                // The list is written to config.yml at once so the change survives a restart.
                saveDisabledWorlds();
                // Clear boards for all players in that world
                for (Player p : world.getPlayers()) {
                    // Only players currently in that world are affected; anyone entering later is
                    // handled by onWorldChange.
                    cancelTask(playerTasks.remove(p.getUniqueId()));
                    playerBoards.remove(p.getUniqueId());
                    lineCache.remove(p.getUniqueId());
                    runOnPlayer(p, () -> {
                        try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ex) {}
                    }, 1L);
                }
                sendFeedback(sender, ChatColor.GREEN + "You have disabled DonutScoreboard in " + worldName + ".", SoundType.SUCCESS);
                return;
            }

            if (action.equals("enable")) {
                if (world == null) {
                    sendFeedback(sender, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
                    return;
                }
                if (!disabledWorlds.contains(worldName)) {
                    sendFeedback(sender, ChatColor.RED + "This world is already enabled.", SoundType.ERROR);
                    return;
                }
                disabledWorlds.remove(worldName);
                saveDisabledWorlds();
                // Give boards to players in that world
                for (Player p : world.getPlayers()) {
                    // Players who hid their board stay hidden after the world is enabled.
                    if (!hiddenPlayers.contains(p.getUniqueId())) {
                        runOnPlayer(p, () -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                    }
                }
                sendFeedback(sender, ChatColor.GREEN + "You have enabled DonutScoreboard in " + worldName + ".", SoundType.SUCCESS);
                return;
            }
        }

        sendInfo(sender);
    }

    private void saveDisabledWorlds() {
        // The set is copied into a list because the config stores string lists; saveConfig then
        // writes the whole file.
        getConfig().set("disabled-worlds", new java.util.ArrayList<>(disabledWorlds));
        saveConfig();
    }

    // ── GUI Handler ───────────────────────────────────────────────────────────

    private void openMainGui(Player player) {
        // All three menus are 27-slot chests with buttons at slots 12, 13, 14 and 18;
        // onInventoryClick dispatches on those slot numbers, so moving a button means changing
        // both places.
        Inventory inv = Bukkit.createInventory(null, 27, GUI_MAIN);
        inv.setItem(12, makeItem(Material.YELLOW_CONCRETE,  ChatColor.YELLOW + "" + ChatColor.BOLD + "Keyall",
                ChatColor.WHITE + "Click to configure Keyall"));
        inv.setItem(13, makeItem(Material.RED_CONCRETE,     ChatColor.RED + "" + ChatColor.BOLD + "RESET",
                ChatColor.WHITE + "Reset config and scoreboard"));
        inv.setItem(14, makeItem(Material.LIME_CONCRETE,    ChatColor.GREEN + "" + ChatColor.BOLD + "WORLDS",
                ChatColor.WHITE + "Manage disabled worlds"));
        // Stored before opening so the click handler can compare the exact instance rather than
        // trusting the title alone.
        openGuis.put(player.getUniqueId(), inv);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
    }

    private void openKeyallGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_KEYALL);
        inv.setItem(12, makeItem(Material.LIME_CONCRETE,         ChatColor.GREEN + "" + ChatColor.BOLD + "CHANGE TIME",
                ChatColor.WHITE + "Click then type a new time in chat"));
        inv.setItem(14, makeItem(Material.RED_CONCRETE,          ChatColor.RED + "" + ChatColor.BOLD + "RESET TIME",
                ChatColor.WHITE + "Reset countdown to 60m"));
        inv.setItem(18, makeItem(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "" + ChatColor.BOLD + "RETURN",
                ChatColor.WHITE + "Back to main menu"));
        openGuis.put(player.getUniqueId(), inv);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
    }

    private void openWorldsGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_WORLDS);
        inv.setItem(12, makeItem(Material.LIME_CONCRETE,  ChatColor.GREEN + "" + ChatColor.BOLD + "ENABLE WORLD",
                ChatColor.WHITE + "Click then type a world name in chat"));
        inv.setItem(14, makeItem(Material.RED_CONCRETE,   ChatColor.RED + "" + ChatColor.BOLD + "DISABLE WORLD",
                ChatColor.WHITE + "Click then type a world name in chat"));
        inv.setItem(18, makeItem(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "" + ChatColor.BOLD + "RETURN",
                ChatColor.WHITE + "Back to main menu"));
        openGuis.put(player.getUniqueId(), inv);
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
    }

    /**
     * Builds a named item with optional lore lines; if the item has no meta, as with AIR, it is
     * returned unnamed.
     */
    private ItemStack makeItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name);
        if (lore.length > 0) {
            java.util.List<String> loreList = new java.util.ArrayList<>(java.util.Arrays.asList(lore));
            meta.setLore(loreList);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Handles clicks in the three menus: it cancels every click in a recognised menu view, then
     * acts by slot number.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        String title = e.getView().getTitle();

        // Title check first, then identity check, so another plugin's inventory with the same
        // title is left alone.
        if (!title.equals(GUI_MAIN) && !title.equals(GUI_KEYALL) && !title.equals(GUI_WORLDS)) return;
        Inventory gui = openGuis.get(player.getUniqueId());
        if (gui == null || gui != e.getView().getTopInventory()) return;
        // Cancelling covers the whole view, so items cannot be taken from the menu or moved into
        // it from the player's own inventory.
        e.setCancelled(true);

        // getSlot is relative to the clicked inventory, so only clicks in the menu itself act;
        // the player's own slots 12 to 18 would otherwise trigger actions.
        if (e.getClickedInventory() != gui) return;
        ItemStack item = e.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) return;

        // Empty slots were filtered out above, so only the button slots reach the dispatch below.
        int slot = e.getSlot();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);

        if (title.equals(GUI_MAIN)) {
            if (slot == 12) runOnPlayer(player, () -> openKeyallGui(player), 1L);
            else if (slot == 13) {
                // Same sequence as the reset subcommand, run directly inside the click event.
                saveResource("config.yml", true);
                reloadConfig(); validateConfig(); loadSettings();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()))
                        runOnPlayer(p, () -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
                sendFeedback(player, ChatColor.GREEN + "DonutScoreboard has been reset.", SoundType.SUCCESS);
            }
            else if (slot == 14) runOnPlayer(player, () -> openWorldsGui(player), 1L);
        }
        else if (title.equals(GUI_KEYALL)) {
            if (slot == 12) {
                player.closeInventory();
                // The inventory is closed first so the player can type; the next chat message is
                // then routed by this tag in onChat.
                pendingChat.put(player.getUniqueId(), "keyall_change");
                sendFeedback(player, ChatColor.GRAY + "Type the new time in chat.", SoundType.NOTE);
            }
            else if (slot == 14) {
                keyallCountdown = KEYALL_MAX;
                sendFeedback(player, ChatColor.GREEN + "Keyall time has been reset.", SoundType.SUCCESS);
            }
            else if (slot == 18) runOnPlayer(player, () -> openMainGui(player), 1L);
        }
        else if (title.equals(GUI_WORLDS)) {
            if (slot == 12) {
                player.closeInventory();
                pendingChat.put(player.getUniqueId(), "world_enable");
                sendFeedback(player, ChatColor.GRAY + "Type the world name in chat.", SoundType.NOTE);
            }
            else if (slot == 14) {
                player.closeInventory();
                pendingChat.put(player.getUniqueId(), "world_disable");
                sendFeedback(player, ChatColor.GRAY + "Type the world name in chat.", SoundType.NOTE);
            }
            else if (slot == 18) runOnPlayer(player, () -> openMainGui(player), 1L);
        }
    }

    // ── Chat input ────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        // remove rather than get ensures a pending action runs at most once, even when the input
        // is rejected.
        String action = pendingChat.remove(player.getUniqueId());
        if (action == null) return;

        // LOWEST priority lets this handler run before other listeners, so the message is marked
        // cancelled before they see it.
        e.setCancelled(true);
        String input = e.getMessage().trim();

        if (action.equals("keyall_change")) {
            // Parsed as in the keyall set command; -1 means invalid, and anything above KEYALL_MAX
            // is rejected too. On failure the keyall menu reopens after two ticks.
            int seconds = parseTime(input);
            if (seconds < 0 || seconds > KEYALL_MAX) {
                sendFeedback(player, ChatColor.RED + "This duration does not exist.", SoundType.ERROR);
                runOnPlayer(player, () -> openKeyallGui(player), 2L);
                return;
            }
            keyallCountdown = seconds;
            sendFeedback(player, ChatColor.GREEN + "Keyall time changed to " + getKeyallFormatted() + ".", SoundType.SUCCESS);
            runOnPlayer(player, () -> openKeyallGui(player), 2L);
        }

        else if (action.equals("world_enable")) {
            // World lookup from the async chat thread; the world's own name is used from here on.
            World world = Bukkit.getWorld(input);
            if (world == null) {
                sendFeedback(player, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
                runOnPlayer(player, () -> openWorldsGui(player), 2L);
                return;
            }
            input = world.getName();
            if (!disabledWorlds.contains(input)) {
                sendFeedback(player, ChatColor.RED + "This world is already enabled.", SoundType.ERROR);
                runOnPlayer(player, () -> openWorldsGui(player), 2L);
                return;
            }
            disabledWorlds.remove(input);
            // The config is written on the main thread, where it is also read.
            runOnPlayer(player, this::saveDisabledWorlds, 1L);
            // Players in the world are read from the chat thread, but each board is built on the
            // main thread through runOnPlayer.
            for (Player p : world.getPlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId()))
                    runOnPlayer(p, () -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
            }
            sendFeedback(player, ChatColor.GREEN + "You have enabled DonutScoreboard in " + input + ".", SoundType.SUCCESS);
            runOnPlayer(player, () -> openWorldsGui(player), 2L);
        }

        else if (action.equals("world_disable")) {
            World world = Bukkit.getWorld(input);
            if (world == null) {
                sendFeedback(player, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
                runOnPlayer(player, () -> openWorldsGui(player), 2L);
                return;
            }
            input = world.getName();
            if (disabledWorlds.contains(input)) {
                sendFeedback(player, ChatColor.RED + "This world is already disabled.", SoundType.ERROR);
                runOnPlayer(player, () -> openWorldsGui(player), 2L);
                return;
            }
            disabledWorlds.add(input);
            runOnPlayer(player, this::saveDisabledWorlds, 1L);
            // Mirrors the disable subcommand, except that the config save is deferred to the main
            // thread.
            for (Player p : world.getPlayers()) {
                cancelTask(playerTasks.remove(p.getUniqueId()));
                playerBoards.remove(p.getUniqueId());
                lineCache.remove(p.getUniqueId());
                runOnPlayer(p, () -> {
                    try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ex) {}
                }, 1L);
            }
            sendFeedback(player, ChatColor.GREEN + "You have disabled DonutScoreboard in " + input + ".", SoundType.SUCCESS);
            runOnPlayer(player, () -> openWorldsGui(player), 2L);
        }
    }

    // ── Unified feedback ──────────────────────────────────────────────────────

    private enum SoundType { SUCCESS, ERROR, CHANGED, NOTE }

    /**
     * Sends the text both in chat and on the action bar, then plays a sound chosen by type.
     */
    private void sendFeedback(CommandSender sender, String msg, SoundType type) {
        sender.sendMessage(msg);
        if (!(sender instanceof Player player)) return;

        // Same two-step action-bar attempt as in handleToggleCommand: Paper's method first, then
        // the bungee component path, with failures ignored.
        try {
            Method m = player.getClass().getMethod("sendActionBar", String.class);
            m.invoke(player, msg);
        } catch (Exception ex) {
            try {
                Class<?> tc  = Class.forName("net.md_5.bungee.api.ChatMessageType");
                Class<?> cc  = Class.forName("net.md_5.bungee.api.chat.TextComponent");
                Class<?> bc  = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
                Object ab    = tc.getField("ACTION_BAR").get(null);
                Object comp  = cc.getConstructor(String.class).newInstance(msg);
                Object sp    = player.getClass().getMethod("spigot").invoke(player);
                sp.getClass().getMethod("sendMessage", tc, bc).invoke(sp, ab, comp);
            } catch (Exception ignored) {}
        }

        // The sound is scheduled on the main thread one tick later, so calls made from the async
        // chat handler also play it there.
        runOnPlayer(player, () -> {
            try {
                switch (type) {
                    case SUCCESS -> player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    case ERROR   -> player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    case CHANGED -> {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    }
                    case NOTE    -> player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
                }
            } catch (Exception ignored) {}
        }, 1L);
    }

    // ── Info display ──────────────────────────────────────────────────────────

    private void sendInfo(CommandSender sender) {
        // The version comes from the plugin description and is inserted into the coloured title
        // line.
        String ver   = getDescription().getVersion();
        String title = colorizeStatic("&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &8| &7v" + ver + " &8| &#ECB172PluginDev");
        // Admin subcommands belong to the main command, not the toggle alias
        String alias = "donutscoreboard";

        sender.sendMessage(" ");
        sender.sendMessage(title);
        sender.sendMessage(" ");
        // The toggle name shown is read from the config and passed through validateAlias, not
        // taken from commandAlias.
        String toggleCmd = getConfig().getString("toggle.command", "sb");
        sender.sendMessage(colorizeStatic("&7/" + validateAlias(toggleCmd) + " enable &8- &7Show your scoreboard"));
        sender.sendMessage(colorizeStatic("&7/" + validateAlias(toggleCmd) + " disable &8- &7Hide your scoreboard"));
        if (sender.hasPermission(PERMISSION)) {
            sender.sendMessage(colorizeStatic("&7/" + alias + " reload &8- &7Reload config"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " reset &8- &7Reset config and scoreboard"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " gui &8- &7Open configuration GUI"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " keyall time set &f<time> &8- &7Set keyall timer"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " keyall time reset &8- &7Reset keyall timer"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " world disable &f<world> &8- &7Disable in a world"));
            sender.sendMessage(colorizeStatic("&7/" + alias + " world enable &f<world> &8- &7Enable in a world"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(colorizeStatic("&#ECB172plugins.example/donutscoreboard"));
        sender.sendMessage(" ");
    }

    // ── Time parser ───────────────────────────────────────────────────────────

    private int parseTime(String input) {
        // Accepts minutes and seconds in forms such as "5m", "30s" or "5m 30s"; any "h" rejects
        // the input outright.
        input = input.trim().toLowerCase();
        // Only the first "<digits>m" and the first "<digits>s" are read; other text is ignored.
        if (input.contains("h")) return -1;
        Matcher mm = Pattern.compile("(\\d+)m").matcher(input);
        Matcher sm = Pattern.compile("(\\d+)s").matcher(input);
        int minutes = 0, seconds = 0;
        try {
            if (mm.find()) minutes = Integer.parseInt(mm.group(1));
            if (sm.find()) seconds = Integer.parseInt(sm.group(1));
        } catch (NumberFormatException ex) { return -1; } // a digit run too long for an int
        // Input containing no digit at all, such as "abc", returns -1. Input with digits but no
        // unit, such as "90", passes this check and yields 0.
        if (minutes == 0 && seconds == 0 && !input.matches(".*\\d.*")) return -1;
        // Seconds must be 0 to 59; "1m 90s" is rejected, but minutes are not bounded here; the
        // callers compare the result against KEYALL_MAX.
        if (seconds > 59) return -1;
        // For example, "5m 30s" gives 5 × 60 + 30 = 330, and "60m" gives 3600, which equals
        // KEYALL_MAX and is accepted.
        return minutes * 60 + seconds;
    }

    // ── Config validation ─────────────────────────────────────────────────────

    private boolean validateConfig() {
        // The config counts as broken when scoreboard.title or the scoreboard.lines section is
        // missing.
        try {
            String title = getConfig().getString("scoreboard.title");
            ConfigurationSection lines = getConfig().getConfigurationSection("scoreboard.lines");
            if (title == null || lines == null) throw new IllegalStateException("Missing keys");
            return false;
        } catch (Exception ex) {
            getLogger().severe("config.yml is broken — regenerating defaults.");
            // The bundled default overwrites the file and is reloaded, so callers continue with a
            // working config.
            saveResource("config.yml", true);
            reloadConfig();
            return true;
        }
    }

    // ── Toggles persistence ───────────────────────────────────────────────────

    private void loadToggles() {
        // toggleFile is assigned here even when the file does not exist, which saveToggles relies
        // on, so this must run before any save.
        toggleFile = new File(getDataFolder(), "toggles.dat");
        if (!toggleFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(toggleFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Lines that are not valid UUIDs are skipped one by one; an I/O failure stops
                // loading and keeps whatever was read so far.
                try { hiddenPlayers.add(java.util.UUID.fromString(line)); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    private void saveToggles() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // Rewrites the file from scratch on every call; an empty hidden set leaves an empty
            // file.
            try (PrintWriter w = new PrintWriter(new FileWriter(toggleFile))) {
                for (java.util.UUID id : hiddenPlayers) w.println(id.toString());
            }
        } catch (Exception ignored) {}
    }

    // ── Blank number format ───────────────────────────────────────────────────

    private void loadNumberFormats() {
        try {
            // Paper's NumberFormat.blank() is looked up by name, so the plugin still loads on
            // servers that lack it; every Throwable, including linkage errors, is caught.
            Class<?> nf    = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            Method   blank = nf.getMethod("blank");
            blank.setAccessible(true);
            paperBlankFormat = blank.invoke(null);
            getLogger().info("Paper NumberFormat loaded.");
        } catch (Throwable ignored) {}

        if (paperBlankFormat == null) {
            try {
                Class<?> bf = Class.forName("net.minecraft.network.chat.numbers.BlankFormat");
                try {
                    Field f = bf.getDeclaredField("INSTANCE");
                    f.setAccessible(true);
                    nmsBlankFormat = f.get(null);
                } catch (NoSuchFieldException e) {
                    // Without a static INSTANCE field, the first declared constructor is called
                    // with no arguments.
                    nmsBlankFormat = bf.getDeclaredConstructors()[0].newInstance();
                }
                getLogger().info("NMS BlankFormat loaded.");
            } catch (Throwable t) {
                getLogger().warning("No blank number format available. (" + t.getClass().getSimpleName() + ")");
            }
        }
    }

    /**
     * Accepts an Objective or a Score; a null target or any reflection failure leaves the default
     * numbers showing.
     */
    private void applyBlankFormat(Object target) {
        if (target == null) return;
        if (paperBlankFormat != null) {
            // Paper path: the first public one-argument method named numberFormat that accepts the
            // blank format is called, and the method returns at once.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals("numberFormat") && m.getParameterCount() == 1) {
                    try { m.setAccessible(true); m.invoke(target, paperBlankFormat); return; }
                    catch (Throwable ignored) {}
                }
            }
        }
        if (nmsBlankFormat != null) {
            try {
                Method gh = target.getClass().getMethod("getHandle");
                gh.setAccessible(true);
                Object nmsObj = gh.invoke(target);
                // Server-internals path: walks the handle's class chain and sets the first
                // non-synthetic field named numberFormat, or any reference field whose type can
                // hold the blank format object.
                for (Class<?> cur = nmsObj.getClass(); cur != null && cur != Object.class; cur = cur.getSuperclass()) {
                    for (Field f : cur.getDeclaredFields()) {
                        if (f.isSynthetic()) continue;
                        Class<?> ft = f.getType();
                        if (f.getName().equals("numberFormat")
                                || (!ft.isPrimitive() && ft.isAssignableFrom(nmsBlankFormat.getClass()))) {
                            f.setAccessible(true);
                            f.set(nmsObj, nmsBlankFormat);
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    // ── Tasks ─────────────────────────────────────────────────────────────────

    private void runOnPlayer(Player player, Runnable task, long delayTicks) {
        // The player argument plays no part; the task runs on the main server thread after
        // delayTicks ticks (20 ticks are one second).
        Bukkit.getScheduler().runTaskLater(this, task, delayTicks);
    }

    /**
     * Any existing task for the player is cancelled when the new one takes its place in the map.
     */
    private void schedulePlayerUpdater(Player player) {
        java.util.UUID id = player.getUniqueId();
        // The first run comes after one interval. The containsKey check turns a task that outlived
        // its board into a no-op.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (playerBoards.containsKey(id)) refreshBoard(player);
        }, updateInterval, updateInterval);
        // put returns the task it replaced, which is cancelled, so a player never keeps two
        // updaters.
        cancelTask(playerTasks.put(id, task));
    }

    private void startCountdown() {
        Runnable tick = () -> {
            // Wraps after zero: from 1 the value goes to 0, and one second later to 3600, so 0 is
            // shown for one tick of the timer.
            if (keyallCountdown > 0) keyallCountdown--;
            else keyallCountdown = KEYALL_MAX;
        };
        // Runs off the main thread every 20 ticks, starting one second after enable.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, tick, 20L, 20L);
    }

    private void cancelTask(Object task) {
        // Accepts null and non-task values, so callers can pass a map's remove result directly.
        if (task instanceof BukkitTask) ((BukkitTask) task).cancel();
    }

    // ── Player events ─────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!pluginEnabled) return;
        // When toggle.default-on is false, every joining player is added to the hidden set,
        // whatever their earlier state.
        if (!getConfig().getBoolean("toggle.default-on", true)) {
            // toggle.default-on: false — players start with the scoreboard hidden
            if (!hiddenPlayers.contains(p.getUniqueId())) {
                hiddenPlayers.add(p.getUniqueId());
            }
        }
        // Hidden players and players in disabled worlds get no board.
        if (hiddenPlayers.contains(p.getUniqueId())) return;
        if (isWorldDisabled(p.getWorld())) return;
        // A two-tick delay before building the board and starting its updater.
        runOnPlayer(p, () -> { buildBoard(p); schedulePlayerUpdater(p); }, 2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears every per-player map except the hidden set, which is kept so the choice holds on
        // the next join.
        java.util.UUID id = e.getPlayer().getUniqueId();
        cancelTask(playerTasks.remove(id));
        playerBoards.remove(id);
        lineCache.remove(id);
        pendingChat.remove(id);
        openGuis.remove(id);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!pluginEnabled) return;
        // The world is read after the change, so this checks the destination.
        if (isWorldDisabled(p.getWorld())) {
            // Remove scoreboard if they moved into a disabled world
            cancelTask(playerTasks.remove(p.getUniqueId()));
            playerBoards.remove(p.getUniqueId());
            lineCache.remove(p.getUniqueId());
            runOnPlayer(p, () -> {
                try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ex) {}
            }, 1L);
        } else if (!hiddenPlayers.contains(p.getUniqueId()) && !playerBoards.containsKey(p.getUniqueId())) {
            // Give scoreboard if they moved into an enabled world
            runOnPlayer(p, () -> { buildBoard(p); schedulePlayerUpdater(p); }, 2L);
        }
    }

    // ── Scoreboard ────────────────────────────────────────────────────────────

    private java.util.List<String> readRawLines() {
        // Values are collected in the section's key order; the key names themselves are not used,
        // and a missing value becomes an empty string.
        java.util.List<String> result = new java.util.ArrayList<>();
        ConfigurationSection section = getConfig().getConfigurationSection("scoreboard.lines");
        if (section == null) return result;
        for (String key : section.getKeys(false)) result.add(section.getString(key, ""));
        return result;
    }

    private String applyTokens(Player player, String line) {
        // Tokens are replaced per player on each refresh; %keyall% uses the shared countdown, so
        // it is the same for everyone.
        return line
                .replace("%kills%",    String.valueOf(safeStatistic(player, Statistic.PLAYER_KILLS)))
                .replace("%deaths%",   String.valueOf(safeStatistic(player, Statistic.DEATHS)))
                .replace("%ping%",     String.valueOf(player.getPing()))
                .replace("%playtime%", formatPlaytime(safeStatistic(player, Statistic.PLAY_ONE_MINUTE)))
                .replace("%keyall%",   getKeyallFormatted());
    }

    /**
     * Any failure reading a statistic shows as 0 instead of breaking the refresh.
     */
    private int safeStatistic(Player player, Statistic stat) {
        try { return player.getStatistic(stat); } catch (Exception ex) { return 0; }
    }

    /**
     * The statistic is counted in ticks, so dividing by 20 gives seconds. For example, 1,000,000
     * ticks are 50,000 s, which gives 0 days, 13 hours and 53 minutes and is shown as "13h 53m"; a
     * day or more shows only days and hours.
     */
    private String formatPlaytime(int ticks) {
        int total = ticks / 20;
        int days  = total / 86400;
        int hours = (total % 86400) / 3600;
        int mins  = (total % 3600) / 60;
        if (days  > 0) return days + "d "  + hours + "h";
        if (hours > 0) return hours + "h " + mins  + "m";
        return mins + "m";
    }

    private void buildBoard(Player player) {
        try {
            // A fresh scoreboard per player, so team prefixes can hold different per-player text.
            Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
            String title     = colorize(getConfig().getString("scoreboard.title", "DonutSMP"));
            // The objective name "donut" is how refreshBoard finds it again.
            Objective obj    = board.registerNewObjective("donut", Criteria.DUMMY, title);
            applyBlankFormat(obj);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);

            java.util.List<String> lines = cachedLines;
            // Lines beyond fifteen are dropped, because there are only that many slot entries.
            int count = Math.min(lines.size(), SLOT_ENTRIES.length);

            for (int i = 0; i < count; i++) {
                Team team = board.registerNewTeam("l" + i);
                team.addEntry(SLOT_ENTRIES[i]);
                Score score = obj.getScore(SLOT_ENTRIES[i]);
                score.setScore(count - i);
                applyBlankFormat(score);
            }

            // A null-filled cache makes the first refresh write every line.
            lineCache.put(player.getUniqueId(), new String[count]);
            playerBoards.put(player.getUniqueId(), board);
            player.setScoreboard(board);
            // Fills in the text immediately instead of waiting one interval for the updater.
            refreshBoard(player);

        } catch (Exception ex) {
            getLogger().warning("Failed to build board for " + player.getName() + ": " + ex.getMessage());
        }
    }

    private void refreshBoard(Player player) {
        // Returns quietly when the board was removed in the meantime by a toggle, quit or world
        // change.
        Scoreboard board = playerBoards.get(player.getUniqueId());
        if (board == null) return;
        Objective obj = board.getObjective("donut");
        if (obj == null) return;

        String newTitle = colorize(getConfig().getString("scoreboard.title", "DonutSMP"));
        if (!newTitle.equals(obj.getDisplayName())) obj.setDisplayName(newTitle);

        java.util.List<String> lines = cachedLines;
        int count = Math.min(lines.size(), SLOT_ENTRIES.length);
        // If the line count grew after a reload without a rebuild, the old cache is shorter; those
        // extra lines are rewritten on every refresh, and lines without a team are skipped.
        String[] cache = lineCache.computeIfAbsent(player.getUniqueId(), k -> new String[count]);

        for (int i = 0; i < count; i++) {
            Team team = board.getTeam("l" + i);
            if (team == null) continue;
            String resolved = colorize(applyTokens(player, lines.get(i)));
            // Unchanged text is skipped so the team is not updated again with the same text.
            if (i < cache.length && resolved.equals(cache[i])) continue;
            if (i < cache.length) cache[i] = resolved;
            applyToTeam(team, resolved);
        }
    }

    private void applyToTeam(Team team, String content) {
        // Text of up to 64 characters goes entirely into the prefix. Longer text is split into a
        // prefix and a suffix of at most 64 each, so for 150 characters, positions 128 onward are
        // dropped.
        if (content.length() <= 64) {
            team.setPrefix(content); team.setSuffix("");
        } else {
            int cut = safeCut(content, 64);
            team.setPrefix(content.substring(0, cut));
            team.setSuffix(content.substring(cut, Math.min(content.length(), cut + 64)));
        }
    }

    private int safeCut(String text, int limit) {
        // Moves the cut back past any trailing '§', so a colour code is not split between prefix
        // and suffix. If position 63 holds '§', the cut becomes 63.
        int pos = Math.min(limit, text.length());
        while (pos > 0 && text.charAt(pos - 1) == '§') pos--;
        return Math.max(pos, 0);
    }

    private String colorize(String input) { return colorizeStatic(input); }

    private static String colorizeStatic(String input) {
        if (input == null) return "";
        // Each hex match becomes "§x" followed by '§' plus each digit; "&#12AB34" becomes
        // "§x§1§2§A§B§3§4".
        java.util.regex.Matcher m = HEX_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : m.group(1).toCharArray()) code.append('§').append(c);
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(code.toString()));
        }
        m.appendTail(sb);
        // Hex codes are rewritten first; the remaining '&' codes are then turned into section-sign
        // codes.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /**
     * Formats the countdown in minutes and seconds: 3600 gives "60m", 330 gives "5m 30s", 45 gives
     * "45s" and 0 gives "0s".
     */
    public String getKeyallFormatted() {
        int mins = keyallCountdown / 60;
        int secs = keyallCountdown % 60;
        if (mins > 0 && secs == 0) return mins + "m";
        if (mins > 0)              return mins + "m " + secs + "s";
        return secs + "s";
    }

    // ── PlaceholderAPI expansion ──────────────────────────────────────────────

    public static final class KeyallExpansion extends PlaceholderExpansion {

        private final DonutScoreboard plugin;

        public KeyallExpansion(DonutScoreboard plugin) { this.plugin = plugin; }

        /**
         * With identifier "donut", the served placeholders are %donut_keyall% and
         * %donut_keyall_countdown%.
         */
        @Override public String getIdentifier() { return "donut"; }
        @Override public String getAuthor()     { return "PluginDev"; }
        @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
        /**
         * persist true keeps the expansion registered when PlaceholderAPI reloads its expansions.
         */
        @Override public boolean persist()      { return true; }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            if (params.equalsIgnoreCase("keyall_countdown") || params.equalsIgnoreCase("keyall"))
                return plugin.getKeyallFormatted();
            // Null marks the parameter as unknown, so PlaceholderAPI leaves the placeholder text
            // unchanged.
            return null;
        }
    }
}
