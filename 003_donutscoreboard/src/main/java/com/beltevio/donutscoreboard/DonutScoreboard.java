/*
 * Runs a Bukkit plugin that gives each player a private sidebar scoreboard whose title and lines
 * come from config.yml, or from a per-world override held by WorldConfigLoader. Built-in tokens
 * and PlaceholderAPI placeholders are filled in every update interval. buildBoard creates the
 * scoreboard, and a repeating task from schedulePlayerUpdater calls refreshBoard, which only
 * pushes changed text to the line teams through applyToTeam. Per-player state lives in concurrent
 * maps keyed by UUID, and every path that hides a board clears the same set of entries: task,
 * board and line cache. An admin command, three chest menus and a chat prompt adjust a one-hour
 * keyall countdown and the list of disabled worlds. A player toggle command is registered at
 * runtime under a configurable alias, and the toggles, known players and countdown persist in
 * small text files.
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

import me.clip.placeholderapi.PlaceholderAPI;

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

public final class DonutScoreboard extends JavaPlugin implements Listener {

    // Invisible, unique score entries; each sidebar line's text lives in a team prefix/suffix.
    private static final String[] SLOT_ENTRIES = {
        "\u00A70\u00A7r", "\u00A71\u00A7r", "\u00A72\u00A7r", "\u00A73\u00A7r",
        "\u00A74\u00A7r", "\u00A75\u00A7r", "\u00A76\u00A7r", "\u00A78\u00A7r",
        "\u00A79\u00A7r", "\u00A7a\u00A7r", "\u00A7b\u00A7r", "\u00A7c\u00A7r",
        "\u00A7d\u00A7r", "\u00A7e\u00A7r", "\u00A7f\u00A7r"
    };

    /**
     * Used by colorizeStatic; group 1 holds the six hex digits, so "&#00FF00" yields group
     * "00FF00".
     */
    private static final Pattern     HEX_PATTERN  = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Gates every admin subcommand, its tab completions, and the info lines that list them; the
     * menus are reached only through the gui subcommand.
     */
    private static final String      PERM_RELOAD  = "donutscoreboard.reload";
    /**
     * Gates the runtime toggle command, which also needs toggle.command-enabled set to true in
     * config.
     */
    private static final String      PERM_TOGGLE  = "donutscoreboard.toggle";
    /**
     * Upper bound in seconds (60 minutes) for the keyall countdown; also the value that reset and
     * the countdown wrap restore.
     */
    private static final int         KEYALL_MAX   = 3600;
    /**
     * Only a logging threshold in loadKnownPlayers; nothing is ever removed from the set.
     */
    private static final int KNOWN_PLAYERS_WARN = 10_000;
    /**
     * Menu titles identify clicks in onInventoryClick; a matching title alone is not enough,
     * because the inventory must also be the one stored in openGuis.
     */
    private static final String GUI_MAIN     = "Configuration";
    private static final String GUI_KEYALL   = "Keyall Configuration";
    private static final String GUI_WORLDS   = "Worlds Configuration";

    /**
     * A player's board is present only while their sidebar is shown; refreshBoard and the updater
     * do nothing for a player without an entry.
     */
    private final ConcurrentHashMap<UUID, Scoreboard>  playerBoards  = new ConcurrentHashMap<>();
    /**
     * Last text written to each sidebar slot, one array element per line; refreshBoard compares
     * against it so unchanged lines cost no team update.
     */
    private final ConcurrentHashMap<UUID, String[]>    lineCache     = new ConcurrentHashMap<>();
    /**
     * At most one repeating refresh task per player, because schedulePlayerUpdater cancels any
     * previous task before storing a new one.
     */
    private final ConcurrentHashMap<UUID, BukkitTask>  playerTasks   = new ConcurrentHashMap<>();
    /**
     * Players who turned their sidebar off; persisted to toggles.dat, and also filled on first
     * join when toggle.default-on is false.
     */
    private final Set<UUID>                            hiddenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Action a player's next chat message will answer: "keyall_change", "world_enable" or
     * "world_disable"; onChat removes it as it reads it, so one message is consumed.
     */
    private final ConcurrentHashMap<UUID, String>      pendingChat   = new ConcurrentHashMap<>();
    /**
     * Menu inventory last opened for each player, compared by identity with the clicked view so
     * another inventory with the same title is ignored.
     */
    private final ConcurrentHashMap<UUID, Inventory>   openGuis      = new ConcurrentHashMap<>();
    /**
     * UUIDs seen joining, persisted to known_players.dat, so toggle.default-on applies only to a
     * first join.
     */
    private final Set<UUID> knownPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Seconds left, kept in 0..KEYALL_MAX; volatile so a read from another thread sees the latest
     * value.
     */
    private volatile int          keyallCountdown = KEYALL_MAX;
    /**
     * Global raw lines from config, replaced on each loadSettings and emptied when a reload finds
     * the config broken.
     */
    private volatile List<String> cachedLines     = Collections.emptyList();
    /**
     * Refresh period in ticks, at least 1 after loadSettings.
     */
    private volatile long         updateInterval  = 10L;
    /**
     * Read by registerToggleCommand only once per enable, so a later reload changes the alias
     * shown by sendInfo but not the registered command.
     */
    private volatile String       commandAlias    = "sb";
    /**
     * When false, no boards are built at enable, on join or on world change.
     */
    private volatile boolean      pluginEnabled   = true;
    /**
     * Letters only and lower-cased by loadSettings; compared case-insensitively in
     * handleToggleCommand.
     */
    private volatile String toggleArgEnable  = "enable";
    private volatile String toggleArgDisable = "disable";
    /**
     * Exact world names, mirrored into the config's disabled-worlds list by saveDisabledWorlds.
     */
    private Set<String>           disabledWorlds  = ConcurrentHashMap.newKeySet();
    /**
     * Keeps registerToggleCommand to a single call per plugin instance.
     */
    private           boolean               commandRegistered = false;
    private WorldConfigLoader worldConfigLoader;
    private UpdateChecker     updateChecker;
    /**
     * Set by loadNumberFormats; the NMS value is tried only when the Paper value stays null, so at
     * most one of the two is set.
     */
    private              Object                paperBlankFormat = null;
    private              Object                nmsBlankFormat   = null;
    /**
     * Assigned by the matching load method, which must run before its save method writes to it.
     */
    private File toggleFile;
    private File keyallFile;
    private File knownPlayersFile;
    /**
     * True only after the PlaceholderAPI expansion registered, which lets applyTokens call
     * PlaceholderAPI.
     */
    private boolean papiEnabled   = false;
    /**
     * Human-readable server label for logs and the info text.
     */
    private String  serverVersion = "unknown";

    /**
     * Startup order matters. Config is validated and read before the toggle command is registered,
     * because the alias and argument words come from loadSettings. Blank number formats are loaded
     * before any board is built, since applyBlankFormat reads them. WorldConfigLoader is created
     * before boards are scheduled, as resolveTitle and resolveLines call it.
     */
    @Override
    public void onEnable() {
        detectServerVersion();
        saveDefaultConfig();
        validateConfig();
        loadSettings();
        loadToggles();
        loadKnownPlayers();
        loadKeyallCountdown();
        loadNumberFormats();

        // The guard keeps a second enable of the same instance from registering the alias twice.
        if (!commandRegistered) {
            registerToggleCommand(commandAlias);
            commandRegistered = true;
        }

        // The expansion is registered only when PlaceholderAPI is present; otherwise placeholders
        // in lines stay as written.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PapiExpansion(this).register();
            papiEnabled = true;
            getLogger().info("PlaceholderAPI hooked successfully!");
        } else {
            getLogger().warning("PlaceholderAPI not found! External placeholders won't work.");
        }

        // Listeners for joins, quits, world changes, menu clicks and chat prompts are active from
        // here on.
        Bukkit.getPluginManager().registerEvents(this, this);

        // Overrides must be loaded before the board tasks below run, or those boards would use
        // only the global lines.
        worldConfigLoader = new WorldConfigLoader(this);
        worldConfigLoader.load();

        if (pluginEnabled) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld())) {
                    // Deferred one tick so the build runs on the main thread after enabling
                    // completes, covering players already online during a reload.
                    scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
            }
        }

        // The countdown runs whether or not the plugin is enabled, so %keyall% keeps advancing.
        startCountdown();

        updateChecker = new UpdateChecker(this);
        updateChecker.check();

        getLogger().info("DonutScoreboard enabled on " + serverVersion);
        // Reports YES when either the Paper or the NMS blank format was found in
        // loadNumberFormats.
        getLogger().info("Numbers hidden: " + (paperBlankFormat != null || nmsBlankFormat != null ? "YES" : "NO"));
        getLogger().info("Toggle command: /" + commandAlias);
    }

    /**
     * Persists hidden players, known players and the countdown, then cancels every refresh task
     * and puts online players back on the server's main scoreboard.
     */
    @Override
    public void onDisable() {
        saveToggles();
        saveKnownPlayers();
        saveKeyallCountdown();
        // Tasks are cancelled before the maps are cleared, so no refresh runs against a cleared
        // board.
        for (BukkitTask task : playerTasks.values()) if (task != null) task.cancel();
        playerTasks.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each player is reset separately, so a failure for one does not stop the rest.
            try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
            catch (Exception ignored) {}
        }
        playerBoards.clear();
        lineCache.clear();
        getLogger().info("DonutScoreboard disabled.");
    }

    /**
     * Picks the first of Paper, Purpur or Spigot found in the server version text, in that order,
     * and falls back to Bukkit; the Bukkit API version is appended.
     */
    private void detectServerVersion() {
        String version        = Bukkit.getVersion();
        String bukkitVersion  = Bukkit.getBukkitVersion();
        if      (version.contains("Paper"))  serverVersion = "Paper "  + bukkitVersion;
        else if (version.contains("Purpur")) serverVersion = "Purpur " + bukkitVersion;
        else if (version.contains("Spigot")) serverVersion = "Spigot " + bukkitVersion;
        else                                 serverVersion = "Bukkit " + bukkitVersion;
        // A SNAPSHOT marker in either string adds a suffix and two warnings; it does not change
        // behaviour.
        if (version.contains("SNAPSHOT") || bukkitVersion.contains("SNAPSHOT")) {
            serverVersion += " (SNAPSHOT)";
            getLogger().warning("Running on experimental snapshot version!");
            getLogger().warning("Some features may not work correctly.");
        }
    }

    /**
     * Reads every config-driven setting into fields; called at enable, reload and reset, so it
     * must fully replace earlier values.
     */
    private void loadSettings() {
        pluginEnabled  = getConfig().getBoolean("enabled", true);
        // A configured interval of 0 or below becomes 1 tick, since runTaskTimer needs a positive
        // period.
        updateInterval = Math.max(1L, getConfig().getLong("update-interval", 10L));
        cachedLines    = readRawLines();
        String raw     = getConfig().getString("toggle.command", "sb");
        // The warning fires when validation changed the value. For example, " SB " trims and
        // lower-cases to "sb", which matches, so there is no warning; "my-cmd" becomes "sb", which
        // differs, so the warning is logged. A null value is compared with "" and also warns.
        commandAlias   = validateAlias(raw);
        if (!commandAlias.equals(raw != null ? raw.trim().toLowerCase() : "")) {
            getLogger().warning("Invalid toggle.command \"" + raw + "\" — using /sb.");
            commandAlias = "sb";
        }
        String rawEnable  = getConfig().getString("toggle.args.enable",  "enable");
        String rawDisable = getConfig().getString("toggle.args.disable", "disable");
        // For example "On" becomes "on", while "on!" fails the letters-only test and falls back to
        // "enable".
        toggleArgEnable  = (rawEnable  != null && rawEnable.matches("[a-zA-Z]+"))  ? rawEnable.toLowerCase()  : "enable";
        toggleArgDisable = (rawDisable != null && rawDisable.matches("[a-zA-Z]+")) ? rawDisable.toLowerCase() : "disable";
        // Clearing first lets names deleted from config drop out of the set instead of lingering.
        disabledWorlds.clear();
        disabledWorlds.addAll(getConfig().getStringList("disabled-worlds"));
    }

    /**
     * Accepts 1 to 10 lowercase letters after trimming and lower-casing; anything else, including
     * null, gives "sb".
     */
    private String validateAlias(String raw) {
        if (raw == null) return "sb";
        String c = raw.trim().toLowerCase();
        if (c.isEmpty() || c.length() > 10 || !c.matches("[a-z]+")) return "sb";
        return c;
    }

    /**
     * A null world counts as enabled; names match exactly, with case.
     */
    private boolean isWorldDisabled(org.bukkit.World world) {
        return world != null && disabledWorlds.contains(world.getName());
    }

    /**
     * Reads one integer from keyall.dat; a missing file, a bad number or a value outside
     * 0..KEYALL_MAX leaves the current countdown, which starts at KEYALL_MAX.
     */
    private void loadKeyallCountdown() {
        keyallFile = new File(getDataFolder(), "keyall.dat");
        if (!keyallFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(keyallFile))) {
            String line = r.readLine();
            if (line != null) {
                int val = Integer.parseInt(line.trim());
                if (val >= 0 && val <= KEYALL_MAX) keyallCountdown = val;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites keyall.dat with the current seconds; write errors are swallowed, so the value may
     * simply not persist.
     */
    private void saveKeyallCountdown() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            try (PrintWriter w = new PrintWriter(new FileWriter(keyallFile))) { w.println(keyallCountdown); }
        } catch (Exception ignored) {}
    }

    /**
     * One UUID per line; blank lines and lines that fail UUID parsing are skipped one at a time,
     * so one bad line does not drop the rest.
     */
    private void loadKnownPlayers() {
        knownPlayersFile = new File(getDataFolder(), "known_players.dat");
        if (!knownPlayersFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(knownPlayersFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try { knownPlayers.add(UUID.fromString(line)); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // Only a warning; the set is loaded in full whatever its size.
        if (knownPlayers.size() >= KNOWN_PLAYERS_WARN) {
            getLogger().warning("known_players.dat has " + knownPlayers.size() + " entries.");
            getLogger().warning("This file grows over time and is never pruned.");
            getLogger().warning("If you reset player data, delete known_players.dat and toggles.dat too.");
        }
    }

    /**
     * Rewrites the whole file from the set, one UUID per line, in the set's iteration order.
     */
    private void saveKnownPlayers() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            try (PrintWriter w = new PrintWriter(new FileWriter(knownPlayersFile))) {
                for (UUID id : knownPlayers) w.println(id.toString());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same line format and skipping rules as loadKnownPlayers, filling hiddenPlayers.
     */
    private void loadToggles() {
        toggleFile = new File(getDataFolder(), "toggles.dat");
        if (!toggleFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(toggleFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try { hiddenPlayers.add(UUID.fromString(line)); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called after every toggle change, as well as on disable, so a crash loses at most a change
     * made mid-write.
     */
    private void saveToggles() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            try (PrintWriter w = new PrintWriter(new FileWriter(toggleFile))) {
                for (UUID id : hiddenPlayers) w.println(id.toString());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Gets the server's command map by calling getCommandMap reflectively, then registers an
     * anonymous Command under the alias with "donutscoreboard" as its fallback prefix, so
     * /donutscoreboard:alias also works. Failures are only logged.
     */
    private void registerToggleCommand(String alias) {
        try {
            // Captured so the anonymous class can read the live config on each call.
            DonutScoreboard plugin = this;
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            // The usage text is fixed from the argument words as they stand at registration time.
            Command cmd = new Command(alias, "Show or hide your scoreboard",
                    "/" + alias + " [" + toggleArgEnable + "|" + toggleArgDisable + "]",
                    Collections.emptyList()) {

                @Override
                public boolean execute(CommandSender sender, String lbl, String[] args) {
                    // Always reports success, so the server never prints the usage line; all
                    // feedback comes from handleToggleCommand.
                    handleToggleCommand(sender, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String lbl, String[] args) {
                    // Applies the same three checks as handleToggleCommand, so players who cannot
                    // use the command get no suggestions.
                    if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return Collections.emptyList();
                    if (!(sender instanceof Player)) return Collections.emptyList();
                    if (!sender.hasPermission(PERM_TOGGLE)) return Collections.emptyList();
                    if (args.length == 1) {
                        List<String> opts   = Arrays.asList(toggleArgEnable, toggleArgDisable);
                        List<String> result = new ArrayList<>();
                        // Prefix match on the lower-cased argument, so "en" suggests "enable" and
                        // "" suggests both words.
                        for (String o : opts) if (o.startsWith(args[0].toLowerCase())) result.add(o);
                        return result;
                    }
                    return Collections.emptyList();
                }

                @Override
                public boolean testPermissionSilent(CommandSender target) {
                    // Returns false while the command is switched off in config, whatever
                    // permissions the sender has.
                    if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return false;
                    return target.hasPermission(PERM_TOGGLE);
                }
            };

            // Found by name and signature at runtime, so the command map's concrete class need not
            // be known at compile time.
            commandMap.getClass().getMethod("register", String.class, Command.class)
                    .invoke(commandMap, "donutscoreboard", cmd);
        } catch (Exception e) {
            getLogger().warning("Failed to register toggle command /" + alias + ": " + e.getMessage());
        }
    }

    /**
     * Shows or hides the sender's sidebar. Non-players, a switched-off command and a missing
     * permission all return with no message.
     */
    private void handleToggleCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) return;
        if (!getConfig().getBoolean("toggle.command-enabled", false)) return;
        if (!sender.hasPermission(PERM_TOGGLE)) return;

        Player player = (Player) sender;
        UUID   id     = player.getUniqueId();

        // With no argument or an unrecognised one the state flips: enable is true exactly when the
        // player is currently hidden. For example, a hidden player typing the bare alias gets
        // their board back.
        boolean enable;
        if      (args.length >= 1 && args[0].equalsIgnoreCase(toggleArgEnable))  enable = true;
        else if (args.length >= 1 && args[0].equalsIgnoreCase(toggleArgDisable)) enable = false;
        else    enable = hiddenPlayers.contains(id);

        // Checked before any state changes, so a refused enable leaves the player hidden.
        if (enable && isWorldDisabled(player.getWorld())) {
            sendFeedback(player, ChatColor.RED + "Scoreboard is disabled in this world.", SoundType.ERROR);
            return;
        }

        // Messages, sounds and title timings all come from toggle.enable or toggle.disable, chosen
        // by the direction.
        String  section         = enable ? "toggle.enable" : "toggle.disable";
        boolean chatEnabled     = getConfig().getBoolean(section + ".chat-enabled", true);
        boolean actionbarEnabled= getConfig().getBoolean(section + ".actionbar-enabled", true);
        boolean titleEnabled    = getConfig().getBoolean(section + ".title-enabled", false);
        boolean soundEnabled    = getConfig().getBoolean(section + ".sound-enabled", true);

        String defaultChat = enable ? "&aYou have enabled scoreboard." : "&cYou have disabled scoreboard.";
        String rawChatMsg  = getConfig().getString(section + ".chat-message",     defaultChat);
        // The action bar text defaults to the chat text, so it works out of the box with no extra
        // keys.
        String rawBarMsg   = getConfig().getString(section + ".actionbar-message", rawChatMsg);
        String rawTitleMsg = getConfig().getString(section + ".title-message",    "");
        String rawSubTitle = getConfig().getString(section + ".subtitle-message", "");

        int titleFadeIn  = getConfig().getInt(section + ".title-fade-in",  10);
        int titleStay    = getConfig().getInt(section + ".title-stay",     40);
        int titleFadeOut = getConfig().getInt(section + ".title-fade-out", 10);

        // A null message means that channel is skipped; it results from the channel being off or
        // its text being empty.
        String chatMsg  = (chatEnabled      && rawChatMsg  != null && !rawChatMsg.isEmpty())  ? colorizeStatic(rawChatMsg)  : null;
        String barMsg   = (actionbarEnabled  && rawBarMsg  != null && !rawBarMsg.isEmpty()) ? colorizeStatic(rawBarMsg)  : null;
        String titleMsg = (titleEnabled      && rawTitleMsg != null && !rawTitleMsg.isEmpty()) ? colorizeStatic(rawTitleMsg) : null;
        String subTitle = (titleEnabled      && rawSubTitle != null && !rawSubTitle.isEmpty()) ? colorizeStatic(rawSubTitle) : null;
        // An empty name means no sound, and the check further down skips it.
        String soundName = soundEnabled ? getConfig().getString(section + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP") : "";

        if (enable) {
            // Enabling an already shown board returns early, with no message and no save.
            if (!hiddenPlayers.contains(id)) return;
            hiddenPlayers.remove(id);
            // The board is built a tick later on the main thread, then the updater starts.
            scheduleMain(() -> { buildBoard(player); schedulePlayerUpdater(player); }, 1L);
        } else {
            if (hiddenPlayers.contains(id)) return;
            hiddenPlayers.add(id);
            // Per-player state is dropped at once so the updater stops, while the switch back to
            // the main scoreboard waits a tick.
            cancelAndRemoveTask(id);
            playerBoards.remove(id);
            lineCache.remove(id);
            scheduleMain(() -> {
                try { player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
                catch (Exception ignored) {}
            }, 1L);
        }

        // Saved on every real change, before feedback is sent.
        saveToggles();
        if (chatMsg  != null) player.sendMessage(chatMsg);
        if (barMsg   != null) sendActionBar(player, barMsg);
        if (titleMsg != null || subTitle != null) sendTitle(player, titleMsg, subTitle, titleFadeIn, titleStay, titleFadeOut);
        if (soundName != null && !soundName.isEmpty()) playSound(player, soundName);
    }

    /**
     * Completes only the donutscoreboard command. Suggestions beyond the first argument need the
     * reload permission and follow the subcommand tree: keyall, then time, then set or reset;
     * world, then enable or disable, then a world name.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            // Senders without the reload permission get no suggestions at all, since every
            // subcommand is admin-only.
            if (sender.hasPermission(PERM_RELOAD)) opts.addAll(Arrays.asList("reload", "reset", "gui", "keyall", "world", "worlds"));
            List<String> result = new ArrayList<>();
            for (String o : opts) if (o.startsWith(args[0].toLowerCase())) result.add(o);
            return result;
        }
        if (args.length == 2 && sender.hasPermission(PERM_RELOAD)) {
            String       sub  = args[0].toLowerCase();
            List<String> opts = new ArrayList<>();
            if (sub.equals("keyall")) opts.add("time");
            if (sub.equals("world"))  opts.addAll(Arrays.asList("enable", "disable"));
            List<String> result = new ArrayList<>();
            for (String o : opts) if (o.startsWith(args[1].toLowerCase())) result.add(o);
            return result;
        }
        if (args.length == 3 && sender.hasPermission(PERM_RELOAD)
                && args[0].equalsIgnoreCase("keyall") && args[1].equalsIgnoreCase("time")) {
            List<String> result = new ArrayList<>();
            for (String o : Arrays.asList("set", "reset")) if (o.startsWith(args[2].toLowerCase())) result.add(o);
            return result;
        }
        if (args.length == 3 && sender.hasPermission(PERM_RELOAD) && args[0].equalsIgnoreCase("world")) {
            String       sub    = args[1].toLowerCase();
            List<String> result = new ArrayList<>();
            if (sub.equals("enable")) {
                // enable offers only currently disabled names, and disable offers only loaded
                // worlds that are not disabled, both filtered by a case-insensitive prefix.
                for (String w : disabledWorlds) if (w.toLowerCase().startsWith(args[2].toLowerCase())) result.add(w);
            } else if (sub.equals("disable")) {
                for (org.bukkit.World w : Bukkit.getWorlds()) {
                    if (!disabledWorlds.contains(w.getName()) && w.getName().toLowerCase().startsWith(args[2].toLowerCase()))
                        result.add(w.getName());
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name bound to this plugin is accepted silently.
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return true;
        handleCommand(sender, args);
        return true;
    }

    /**
     * Dispatches admin subcommands. No arguments, a missing permission, an unknown subcommand or
     * missing arguments all end in the info text.
     */
    private void handleCommand(CommandSender sender, String[] args) {
        if (args.length == 0)                   { sendInfo(sender); return; }
        if (!sender.hasPermission(PERM_RELOAD)) { sendInfo(sender); return; }
        String sub = args[0].toLowerCase();

        // Reload rereads config.yml, then reconciles each online player against the
        // disabled-worlds list before and after.
        if (sub.equals("reload")) {
            reloadConfig();
            // validateConfig has already written back the default file when it returns true; here
            // the global lines are emptied and the rest of the reload is skipped.
            boolean broken = validateConfig();
            if (broken) {
                cachedLines = Collections.emptyList();
                sendFeedback(sender, ChatColor.RED + "Config.yml is broken.", SoundType.ERROR);
                return;
            }
            // Snapshot taken before loadSettings clears and refills disabledWorlds, so the player
            // loop can tell which worlds changed.
            Set<String> oldDisabled = ConcurrentHashMap.newKeySet();
            oldDisabled.addAll(disabledWorlds);
            loadSettings();
            worldConfigLoader.load();
            // Three cases per player: newly disabled world loses the board; newly enabled world
            // gets one unless hidden; unchanged enabled world gets rebuilt so new titles, lines
            // and line counts apply.
            for (Player p : Bukkit.getOnlinePlayers()) {
                boolean wasDisabled = oldDisabled.contains(p.getWorld().getName());
                boolean nowDisabled = isWorldDisabled(p.getWorld());
                if (!wasDisabled && nowDisabled) {
                    cancelAndRemoveTask(p.getUniqueId());
                    playerBoards.remove(p.getUniqueId());
                    lineCache.remove(p.getUniqueId());
                    scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
                } else if (wasDisabled && !nowDisabled) {
                    if (!hiddenPlayers.contains(p.getUniqueId())) scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                } else if (!nowDisabled && !hiddenPlayers.contains(p.getUniqueId())) {
                    scheduleMain(() -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
            }
            sendFeedback(sender, ChatColor.GREEN + "DonutScoreboard configuration has been reloaded.", SoundType.SUCCESS);
            return;
        }

        // Overwrites config.yml with the bundled default, then applies it exactly like a reload,
        // rebuilding boards for every visible player in an enabled world.
        if (sub.equals("reset")) {
            saveResource("config.yml", true);
            reloadConfig();
            validateConfig();
            loadSettings();
            worldConfigLoader.load();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()))
                    scheduleMain(() -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
            }
            sendFeedback(sender, ChatColor.GREEN + "DonutScoreboard has been reset.", SoundType.SUCCESS);
            return;
        }

        // Player-only; opening is deferred a tick onto the main thread.
        if (sub.equals("gui")) {
            if (!(sender instanceof Player)) { sender.sendMessage(ChatColor.RED + "Only players can open the GUI."); return; }
            scheduleMain(() -> openMainGui((Player) sender), 1L);
            return;
        }

        // Lists loaded worlds; when a world has both an override and a disabled entry, only the
        // override tag shows.
        if (sub.equals("worlds")) {
            sender.sendMessage(colorizeStatic("&#007DFC&lLoaded worlds:"));
            for (org.bukkit.World w : Bukkit.getWorlds()) {
                boolean hasOverride = worldConfigLoader.getOverride(w.getName()) != null;
                boolean isDisabled  = disabledWorlds.contains(w.getName());
                String  tag         = hasOverride ? colorizeStatic(" &#00FF00[custom override]")
                                    : isDisabled   ? colorizeStatic(" &#FF0000[disabled]") : "";
                sender.sendMessage(colorizeStatic("&7- &f" + w.getName()) + tag);
            }
            sender.sendMessage(colorizeStatic("&7Tip: name your override file exactly as shown above."));
            return;
        }

        // Handles "keyall time reset" and "keyall time set <time>"; a set without a time does
        // nothing and returns with no message.
        if (sub.equals("keyall") && args.length >= 3 && args[1].equalsIgnoreCase("time")) {
            String action = args[2].toLowerCase();
            if (action.equals("reset")) {
                keyallCountdown = KEYALL_MAX;
                saveKeyallCountdown();
                sendFeedback(sender, ChatColor.GREEN + "Keyall time has been reset.", SoundType.SUCCESS);
            } else if (action.equals("set") && args.length >= 4) {
                // Remaining arguments are joined so spaced input parses. For example, "set 5m 30s"
                // joins to "5m 30s", which parseTime turns into 330 seconds.
                String joined  = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                int    seconds = parseTime(joined);
                // parseTime already returns -1 for anything out of range, so this also covers its
                // error result.
                if (seconds >= 0 && seconds <= KEYALL_MAX) {
                    keyallCountdown = seconds;
                    saveKeyallCountdown();
                    sendFeedback(sender, ChatColor.GREEN + "Keyall time set to " + getKeyallFormatted() + ".", SoundType.SUCCESS);
                } else {
                    sendFeedback(sender, ChatColor.RED + "Invalid time. Use format like 30m, 5m30s, or 1h. Max is 60m.", SoundType.ERROR);
                }
            }
            return;
        }

        // Handles "world disable <name>" and "world enable <name>"; any other action falls through
        // to the info text.
        if (sub.equals("world") && args.length >= 3) {
            String action    = args[1].toLowerCase();
            String worldName = args[2];
            org.bukkit.World world = Bukkit.getWorld(worldName);
            // The world's own name is stored, as the lookup may match a name typed in another case.
            if (world != null) worldName = world.getName();

            if (action.equals("disable")) {
                if (world == null) { sendFeedback(sender, ChatColor.RED + "This world does not exist.", SoundType.ERROR); return; }
                if (disabledWorlds.contains(worldName)) { sendFeedback(sender, ChatColor.RED + "This world is already disabled.", SoundType.ERROR); return; }
                // Config is saved right away, so the change survives a restart.
                disabledWorlds.add(worldName);
                saveDisabledWorlds();
                // Only players in that world right now are affected; others are handled by
                // onWorldChange when they arrive.
                for (Player p : world.getPlayers()) {
                    cancelAndRemoveTask(p.getUniqueId()); playerBoards.remove(p.getUniqueId()); lineCache.remove(p.getUniqueId());
                    scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
                }
                sendFeedback(sender, ChatColor.GREEN + "You have disabled DonutScoreboard in " + worldName + ".", SoundType.SUCCESS);
                return;
            }

            if (action.equals("enable")) {
                if (world == null) { sendFeedback(sender, ChatColor.RED + "This world does not exist.", SoundType.ERROR); return; }
                if (!disabledWorlds.contains(worldName)) { sendFeedback(sender, ChatColor.RED + "This world is already enabled.", SoundType.ERROR); return; }
                disabledWorlds.remove(worldName);
                saveDisabledWorlds();
                // Hidden players stay hidden; everyone else in the world gets a fresh board.
                for (Player p : world.getPlayers())
                    if (!hiddenPlayers.contains(p.getUniqueId())) scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                sendFeedback(sender, ChatColor.GREEN + "You have enabled DonutScoreboard in " + worldName + ".", SoundType.SUCCESS);
                return;
            }
        }

        sendInfo(sender);
    }

    /**
     * Copies the set into the disabled-worlds list and saves config.yml; the list order is the
     * set's iteration order.
     */
    private void saveDisabledWorlds() {
        getConfig().set("disabled-worlds", new ArrayList<>(disabledWorlds));
        saveConfig();
    }

    /**
     * Builds the 27-slot main menu with buttons at slots 12, 13 and 14 and stores it in openGuis
     * before opening, since onInventoryClick matches clicks against that stored inventory.
     */
    private void openMainGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_MAIN);
        openGuis.put(player.getUniqueId(), inv);
        // Each material has a fallback name for servers whose material list lacks the first.
        inv.setItem(12, makeItem(getMaterial("YELLOW_CONCRETE", "GOLD_BLOCK"),
                ChatColor.YELLOW + "" + ChatColor.BOLD + "Keyall",
                ChatColor.WHITE + "Click to configure Keyall"));
        inv.setItem(13, makeItem(getMaterial("RED_CONCRETE", "REDSTONE_BLOCK"),
                ChatColor.RED + "" + ChatColor.BOLD + "RESET",
                ChatColor.WHITE + "Reset config and scoreboard"));
        inv.setItem(14, makeItem(getMaterial("LIME_CONCRETE", "EMERALD_BLOCK"),
                ChatColor.GREEN + "" + ChatColor.BOLD + "WORLDS",
                ChatColor.WHITE + "Manage disabled worlds"));
        player.openInventory(inv);
        playSound(player, "UI_BUTTON_CLICK");
    }

    /**
     * Keyall menu: slot 12 starts a chat prompt for a time, slot 14 resets the countdown, slot 18
     * returns to the main menu.
     */
    private void openKeyallGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_KEYALL);
        openGuis.put(player.getUniqueId(), inv);
        inv.setItem(12, makeItem(getMaterial("LIME_CONCRETE", "EMERALD_BLOCK"),
                ChatColor.GREEN + "" + ChatColor.BOLD + "CHANGE TIME",
                ChatColor.WHITE + "Click then type a new time in chat"));
        inv.setItem(14, makeItem(getMaterial("RED_CONCRETE", "REDSTONE_BLOCK"),
                ChatColor.RED + "" + ChatColor.BOLD + "RESET TIME",
                ChatColor.WHITE + "Reset countdown to 60m"));
        inv.setItem(18, makeItem(getMaterial("RED_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"),
                ChatColor.RED + "" + ChatColor.BOLD + "RETURN",
                ChatColor.WHITE + "Back to main menu"));
        player.openInventory(inv);
        playSound(player, "UI_BUTTON_CLICK");
    }

    /**
     * Worlds menu: slots 12 and 14 start chat prompts for enabling or disabling a world, slot 18
     * returns to the main menu.
     */
    private void openWorldsGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_WORLDS);
        openGuis.put(player.getUniqueId(), inv);
        inv.setItem(12, makeItem(getMaterial("LIME_CONCRETE", "EMERALD_BLOCK"),
                ChatColor.GREEN + "" + ChatColor.BOLD + "ENABLE WORLD",
                ChatColor.WHITE + "Click then type a world name in chat"));
        inv.setItem(14, makeItem(getMaterial("RED_CONCRETE", "REDSTONE_BLOCK"),
                ChatColor.RED + "" + ChatColor.BOLD + "DISABLE WORLD",
                ChatColor.WHITE + "Click then type a world name in chat"));
        inv.setItem(18, makeItem(getMaterial("RED_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"),
                ChatColor.RED + "" + ChatColor.BOLD + "RETURN",
                ChatColor.WHITE + "Back to main menu"));
        player.openInventory(inv);
        playSound(player, "UI_BUTTON_CLICK");
    }

    /**
     * Tries the primary name, then the fallback, then logs and uses STONE, so a menu always gets
     * an item.
     */
    private Material getMaterial(String primary, String fallback) {
        try { return Material.valueOf(primary); }
        catch (IllegalArgumentException e) {
            try { return Material.valueOf(fallback); }
            catch (IllegalArgumentException ex) { getLogger().warning("Material not found: " + primary + " or " + fallback + ", using STONE"); return Material.STONE; }
        }
    }

    /**
     * With no item meta, the plain item is returned unnamed.
     */
    private ItemStack makeItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name);
        if (lore.length > 0) meta.setLore(new ArrayList<>(Arrays.asList(lore)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Handles clicks in the three menus. Slot numbers map to the buttons laid out by the open
     * methods, so a slot changed there must change here too.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player  player = (Player) e.getWhoClicked();
        String  title  = e.getView().getTitle();
        // Cheap title filter first; unrelated inventories are left untouched.
        if (!title.equals(GUI_MAIN) && !title.equals(GUI_KEYALL) && !title.equals(GUI_WORLDS)) return;
        Inventory gui = openGuis.get(player.getUniqueId());
        // The stored menu must be the view's top inventory; otherwise a different chest with the
        // same title is ignored.
        if (gui == null || !gui.equals(e.getView().getTopInventory())) return;
        // Cancelled before the clicked-inventory check, so items cannot be moved in or out of the
        // menu from either half of the view.
        e.setCancelled(true);
        // Only clicks in the menu itself act; the player's own slots would match its buttons.
        if (!gui.equals(e.getClickedInventory())) return;
        // Clicks on empty slots do nothing and play no sound.
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
        int slot = e.getSlot();
        playSound(player, "UI_BUTTON_CLICK");

        if (title.equals(GUI_MAIN)) {
            // Switching menus is deferred a tick so the new inventory does not open inside this
            // click handler.
            if      (slot == 12) scheduleMain(() -> openKeyallGui(player), 1L);
            else if (slot == 13) {
                // Same steps as the reset subcommand, run directly from the click.
                saveResource("config.yml", true);
                reloadConfig();
                validateConfig();
                loadSettings();
                worldConfigLoader.load();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()))
                        scheduleMain(() -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                }
                sendFeedback(player, ChatColor.GREEN + "DonutScoreboard has been reset.", SoundType.SUCCESS);
            }
            else if (slot == 14) scheduleMain(() -> openWorldsGui(player), 1L);
        } else if (title.equals(GUI_KEYALL)) {
            // The menu is closed so the player can type; the prompt is answered by the next chat
            // message through onChat.
            if      (slot == 12) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "keyall_change"); sendFeedback(player, ChatColor.GRAY + "Type the new time in chat.", SoundType.NOTE); }
            else if (slot == 14) { keyallCountdown = KEYALL_MAX; saveKeyallCountdown(); sendFeedback(player, ChatColor.GREEN + "Keyall time has been reset.", SoundType.SUCCESS); }
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        } else if (title.equals(GUI_WORLDS)) {
            if      (slot == 12) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "world_enable");  sendFeedback(player, ChatColor.GRAY + "Type the world name in chat.", SoundType.NOTE); }
            else if (slot == 14) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "world_disable"); sendFeedback(player, ChatColor.GRAY + "Type the world name in chat.", SoundType.NOTE); }
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        }
    }

    /**
     * LOWEST priority makes this run before other listeners, which then see the event already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        // Removing the entry makes each prompt answer only one message; players without a prompt
        // chat normally.
        String action = pendingChat.remove(player.getUniqueId());
        if (action == null) return;
        // Cancelled so the typed answer is not broadcast.
        e.setCancelled(true);
        String input = e.getMessage().trim();
        // Chat events may arrive off the main thread, so handling is moved onto it.
        scheduleMain(() -> handleChatInput(player, action, input), 1L);
    }

    /**
     * Applies a prompt answer, sends feedback, and reopens the related menu two ticks later, after
     * the one-tick tasks scheduled here have run.
     */
    private void handleChatInput(Player player, String action, String input) {
        if (action.equals("keyall_change")) {
            int seconds = parseTime(input);
            if (seconds >= 0 && seconds <= KEYALL_MAX) {
                keyallCountdown = seconds;
                saveKeyallCountdown();
                sendFeedback(player, ChatColor.GREEN + "Keyall time changed to " + getKeyallFormatted() + ".", SoundType.SUCCESS);
            } else {
                sendFeedback(player, ChatColor.RED + "Invalid time. Use format like 30m, 5m30s, or 1h. Max is 60m.", SoundType.ERROR);
            }
            scheduleMain(() -> openKeyallGui(player), 2L);
        } else if (action.equals("world_enable")) {
            org.bukkit.World world = Bukkit.getWorld(input);
            // The world's own name replaces the typed text, since the lookup may match a name in
            // another case.
            if (world != null) input = world.getName();
            if      (world == null)                   sendFeedback(player, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
            else if (!disabledWorlds.contains(input)) sendFeedback(player, ChatColor.RED + "This world is already enabled.", SoundType.ERROR);
            else {
                disabledWorlds.remove(input);
                saveDisabledWorlds();
                // Hidden players in the re-enabled world keep no board.
                for (Player p : world.getPlayers()) if (!hiddenPlayers.contains(p.getUniqueId())) scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
                sendFeedback(player, ChatColor.GREEN + "You have enabled DonutScoreboard in " + input + ".", SoundType.SUCCESS);
            }
            scheduleMain(() -> openWorldsGui(player), 2L);
        } else if (action.equals("world_disable")) {
            org.bukkit.World world = Bukkit.getWorld(input);
            if (world != null) input = world.getName();
            if      (world == null)                  sendFeedback(player, ChatColor.RED + "This world does not exist.", SoundType.ERROR);
            else if (disabledWorlds.contains(input)) sendFeedback(player, ChatColor.RED + "This world is already disabled.", SoundType.ERROR);
            else {
                disabledWorlds.add(input);
                saveDisabledWorlds();
                for (Player p : world.getPlayers()) {
                    // Same removal steps as the world disable subcommand.
                    cancelAndRemoveTask(p.getUniqueId()); playerBoards.remove(p.getUniqueId()); lineCache.remove(p.getUniqueId());
                    scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
                }
                sendFeedback(player, ChatColor.GREEN + "You have disabled DonutScoreboard in " + input + ".", SoundType.SUCCESS);
            }
            scheduleMain(() -> openWorldsGui(player), 2L);
        }
    }

    /**
     * On the first join of a UUID, toggle.default-on decides whether the player starts hidden;
     * later joins use the stored choice.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!pluginEnabled) return;
        UUID id = p.getUniqueId();

        // Read on each join, but only used when the UUID is new.
        boolean defaultOn = getConfig().getBoolean("toggle.default-on", true);
        if (!knownPlayers.contains(id)) {
            knownPlayers.add(id);
            if (!defaultOn) hiddenPlayers.add(id);
        }

        if (!hiddenPlayers.contains(id) && !isWorldDisabled(p.getWorld())) {
            // Built two ticks after joining, on the main thread.
            scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 2L);
        }
        // The notice is delayed 60 ticks, three seconds at 20 ticks per second; sendUpdateNotice
        // rechecks that the player is still online.
        if (updateChecker != null && updateChecker.isOutdated())
            scheduleMain(() -> sendUpdateNotice(p), 60L);
    }

    private void sendUpdateNotice(Player player) {
        if (!player.isOnline()) return;
        player.sendMessage(colorizeStatic("&#007DFC[DonutScoreboard] &7is outdated"));
        player.sendMessage(colorizeStatic("&#ECB172modrinth.com/plugin/donutscoreboard"));
    }

    /**
     * Drops all per-player runtime state; hiddenPlayers and knownPlayers are kept so the choice
     * survives rejoining.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        cancelAndRemoveTask(id);
        playerBoards.remove(id);
        lineCache.remove(id);
        pendingChat.remove(id);
        openGuis.remove(id);
    }

    /**
     * Entering a disabled world removes the board. Entering any other world while not hidden
     * rebuilds it, since that world may have its own override title and lines.
     */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!pluginEnabled) return;
        UUID id = p.getUniqueId();
        if (isWorldDisabled(p.getWorld())) {
            cancelAndRemoveTask(id); playerBoards.remove(id); lineCache.remove(id);
            scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
        } else if (!hiddenPlayers.contains(id)) {
            lineCache.remove(id);
            scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 2L);
        }
    }

    /**
     * An override title, if any, wins over scoreboard.title; the result is always colourised.
     */
    private String resolveTitle(Player player) {
        WorldConfigLoader.WorldOverride override = worldConfigLoader.getOverride(player.getWorld().getName());
        String raw = override != null ? override.title : getConfig().getString("scoreboard.title", "DonutSMP");
        return colorize(raw);
    }

    /**
     * Returns the override's lines when one exists for the player's current world, else the shared
     * global list.
     */
    private List<String> resolveLines(Player player) {
        WorldConfigLoader.WorldOverride override = worldConfigLoader.getOverride(player.getWorld().getName());
        return override != null ? override.lines : cachedLines;
    }

    /**
     * Builds a new scoreboard per call with a dummy "donut" objective on the sidebar and one team
     * per line, named "l0", "l1" and so on, each holding one invisible slot entry. Scores run from
     * count down to 1, so the first configured line sits at the top; for example three lines get
     * scores 3, 2 and 1.
     */
    private void buildBoard(Player player) {
        try {
            Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
            String     title = resolveTitle(player);
            Objective  obj   = board.registerNewObjective("donut", Criteria.DUMMY, title);
            applyBlankFormat(obj);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            List<String> lines = resolveLines(player);
            // Lines beyond the number of slot entries are not shown.
            int count = Math.min(lines.size(), SLOT_ENTRIES.length);
            for (int i = 0; i < count; i++) {
                Team teamObj = board.registerNewTeam("l" + i);
                teamObj.addEntry(SLOT_ENTRIES[i]);
                Score score = obj.getScore(SLOT_ENTRIES[i]);
                score.setScore(count - i);
                applyBlankFormat(score);
            }
            // A fresh empty cache makes the following refresh write every line.
            lineCache.put(player.getUniqueId(), new String[count]);
            playerBoards.put(player.getUniqueId(), board);
            player.setScoreboard(board);
            // Filled at once so the board does not appear blank until the first timer tick.
            refreshBoard(player);
        } catch (Exception ex) {
            getLogger().warning("Failed to build board for " + player.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Updates the title and line text of the stored board; teams are only touched when a line's
     * resolved text differs from the cache.
     */
    private void refreshBoard(Player player) {
        UUID       id    = player.getUniqueId();
        Scoreboard board = playerBoards.get(id);
        if (board == null) return;
        Objective obj = board.getObjective("donut");
        if (obj == null) return;
        String newTitle = resolveTitle(player);
        // The title is set only when it changed, avoiding a display update each tick.
        try { if (!newTitle.equals(obj.getDisplayName())) obj.setDisplayName(newTitle); }
        catch (Exception ignored) {}
        List<String> lines = resolveLines(player);
        int          count = Math.min(lines.size(), SLOT_ENTRIES.length);
        String[]     cache = lineCache.get(id);
        // The cache is reset when the line count changed since the board was built; slots without
        // a team are skipped.
        if (cache == null || cache.length != count) { cache = new String[count]; lineCache.put(id, cache); }
        for (int i = 0; i < count; i++) {
            Team team = board.getTeam("l" + i);
            if (team == null) continue;
            // Tokens are replaced before colour codes are translated, so placeholder output may
            // itself contain & codes.
            String resolved = colorize(applyTokens(player, lines.get(i)));
            if (!resolved.equals(cache[i])) { cache[i] = resolved; applyToTeam(team, resolved); }
        }
    }

    /**
     * Text up to 64 characters goes into the prefix. Longer text is split at safeCut, with up to
     * 64 more characters in the suffix, and anything past that is dropped. For example, 100
     * characters without colour codes near the cut give a 64-character prefix and a 36-character
     * suffix.
     */
    private void applyToTeam(Team team, String content) {
        if (content.length() <= 64) {
            team.setPrefix(content); team.setSuffix("");
        } else {
            int cut = safeCut(content, 64);
            team.setPrefix(content.substring(0, cut));
            team.setSuffix(content.substring(cut, Math.min(content.length(), cut + 64)));
        }
    }

    // Finds a split point at or before limit that does not break a colour code or a 14-char hex sequence.
    private int safeCut(String text, int limit) {
        // Trailing section signs are stepped back over first, so a code letter is never separated
        // from its sign. For example, a section sign at index 63 moves the cut from 64 to 63.
        int pos = Math.min(limit, text.length());
        while (pos > 0 && text.charAt(pos - 1) == '\u00A7') pos--;
        // Looks back up to 13 characters for a "§x" hex start; if the 14-character sequence would
        // cross the cut, the cut moves to its start. For example, "§x" at 60 with the cut at 64
        // gives 64 < 74, so the cut becomes 60.
        for (int back = 1; back <= 13 && back <= pos; back++) {
            int start = pos - back;
            if (text.charAt(start) == '\u00A7' && start + 1 < text.length() && text.charAt(start + 1) == 'x') {
                if (pos < start + 14) pos = start;
                break;
            }
        }
        // Kept non-negative for the substring calls in applyToTeam.
        return Math.max(pos, 0);
    }

    /**
     * Fills the five built-in tokens, then PlaceholderAPI placeholders when hooked. Every
     * statistic is fetched on each call, whether or not the line uses its token.
     */
    private String applyTokens(Player player, String line) {
        String result = line
                .replace("%kills%",    String.valueOf(safeStatistic(player, Statistic.PLAYER_KILLS)))
                .replace("%deaths%",   String.valueOf(safeStatistic(player, Statistic.DEATHS)))
                .replace("%ping%",     String.valueOf(player.getPing()))
                .replace("%playtime%", formatPlaytime(safeStatistic(player, Statistic.PLAY_ONE_MINUTE)))
                .replace("%keyall%",   getKeyallFormatted());
        if (papiEnabled) {
            // A failing PlaceholderAPI call is logged and the line keeps the built-in replacements
            // only.
            try { result = PlaceholderAPI.setPlaceholders(player, result); }
            catch (Exception e) { getLogger().warning("Error parsing PAPI placeholders: " + e.getMessage()); }
        }
        return result;
    }

    /**
     * Any failure reading the statistic gives 0 instead of breaking the refresh.
     */
    private int safeStatistic(Player player, Statistic stat) {
        try { return player.getStatistic(stat); }
        catch (Exception ex) { return 0; }
    }

    /**
     * Converts play-time ticks to whole seconds at 20 per second, then shows the two largest
     * units. For example, 1,800,000 ticks is 90,000 seconds, giving "1d 1h"; less than a minute
     * gives "0m".
     */
    private String formatPlaytime(int ticks) {
        int total = ticks / 20;
        int days  = total / 86400;
        int hours = (total % 86400) / 3600;
        int mins  = (total % 3600) / 60;
        if (days  > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + mins + "m";
        return mins + "m";
    }

    private String colorize(String input) { return colorizeStatic(input); }

    /**
     * Each &#RRGGBB becomes a section sign, x, and each hex digit prefixed by a section sign,
     * before the & codes are translated. For example, "&#00FF00" becomes 14 chars. A null input
     * yields an empty string.
     */
    static String colorizeStatic(String input) {
        if (input == null) return "";
        Matcher      m  = HEX_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder code = new StringBuilder("\u00A7x");
            for (char c : m.group(1).toCharArray()) code.append('\u00A7').append(c);
            // quoteReplacement keeps the built code from being read as group references by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(code.toString()));
        }
        m.appendTail(sb);
        // Hex codes are already expanded to section-sign form, so only the plain & codes remain to
        // translate.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /**
     * Picks the sound sendFeedback plays.
     */
    private enum SoundType { SUCCESS, ERROR, NOTE }

    /**
     * Sends the message to chat for any sender; players also get it in the action bar, with a
     * sound one tick later on the main thread, which also makes this callable from the async chat
     * path.
     */
    private void sendFeedback(CommandSender sender, String msg, SoundType type) {
        sender.sendMessage(msg);
        if (!(sender instanceof Player)) return;
        Player player = (Player) sender;
        sendActionBar(player, msg);
        scheduleMain(() -> {
            switch (type) {
                case SUCCESS: playSound(player, "ENTITY_EXPERIENCE_ORB_PICKUP"); break;
                case ERROR:   playSound(player, "ENTITY_VILLAGER_NO");           break;
                case NOTE:    playSound(player, "BLOCK_NOTE_BLOCK_HAT");         break;
            }
        }, 1L);
    }

    /**
     * If the sound name is unknown on this server, a similar fallback is picked by substring; if
     * that fails too, nothing plays.
     */
    private void playSound(Player player, String soundName) {
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            String fallback = soundName;
            if      (soundName.contains("UI_BUTTON"))     fallback = "BLOCK_STONE_BUTTON_CLICK_ON";
            else if (soundName.contains("EXPERIENCE_ORB")) fallback = "ENTITY_PLAYER_LEVELUP";
            else if (soundName.contains("VILLAGER_NO"))    fallback = "ENTITY_VILLAGER_HURT";
            else if (soundName.contains("NOTE_BLOCK"))     fallback = "BLOCK_NOTE_BLOCK_PLING";
            try { player.playSound(player.getLocation(), Sound.valueOf(fallback), 1.0f, 1.0f); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Tries a sendActionBar(String) method on the player reflectively, then the BungeeCord chat
     * API through spigot(); if both fail the action bar is skipped without notice.
     */
    private void sendActionBar(Player player, String msg) {
        try {
            Method m = player.getClass().getMethod("sendActionBar", String.class);
            m.invoke(player, msg);
        } catch (Exception e) {
            try {
                Class<?> tc = Class.forName("net.md_5.bungee.api.ChatMessageType");
                Class<?> cc = Class.forName("net.md_5.bungee.api.chat.TextComponent");
                Class<?> bc = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
                Object   ab = tc.getField("ACTION_BAR").get(null);
                Object   comp = cc.getConstructor(String.class).newInstance(msg);
                Object   sp = player.getClass().getMethod("spigot").invoke(player);
                sp.getClass().getMethod("sendMessage", tc, bc).invoke(sp, ab, comp);
            } catch (Exception ignored) {}
        }
    }

    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            // Null parts become empty strings, so a subtitle can be shown without a title and the
            // reverse.
            player.sendTitle(title != null ? title : "", subtitle != null ? subtitle : "", fadeIn, stay, fadeOut);
        } catch (Exception ignored) {}
    }

    /**
     * Prints the version banner and the server label. Toggle command lines appear only when that
     * command is enabled, and admin lines only with the reload permission.
     */
    private void sendInfo(CommandSender sender) {
        String ver = getDescription().getVersion();
        sender.sendMessage(" ");
        sender.sendMessage(colorizeStatic(
                "&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &8| &7v" + ver + " &8| &#ECB172PluginDev"));
        sender.sendMessage(colorizeStatic("&7Running on: &f" + serverVersion));
        sender.sendMessage(" ");
        if (getConfig().getBoolean("toggle.command-enabled", false)) {
            sender.sendMessage(colorizeStatic("&7/" + commandAlias + " " + toggleArgEnable  + " &8- &7Show your scoreboard"));
            sender.sendMessage(colorizeStatic("&7/" + commandAlias + " " + toggleArgDisable + " &8- &7Hide your scoreboard"));
        }
        if (sender.hasPermission(PERM_RELOAD)) {
            sender.sendMessage(colorizeStatic("&7/donutscoreboard reload &8- &7Reload config + world overrides"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard reset &8- &7Reset config and scoreboard"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard gui &8- &7Open configuration GUI"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard worlds &8- &7List worlds and their override status"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard keyall time set &f<time> &8- &7Set keyall timer"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard keyall time reset &8- &7Reset keyall timer"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard world disable &f<world> &8- &7Disable in a world"));
            sender.sendMessage(colorizeStatic("&7/donutscoreboard world enable &f<world> &8- &7Enable in a world"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(colorizeStatic("&#ECB172modrinth.com/plugin/donutscoreboard"));
        sender.sendMessage(" ");
    }

    /**
     * Every deferred action goes through here; the task runs on the main server thread after the
     * given number of ticks.
     */
    private void scheduleMain(Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(this, task, delayTicks);
    }

    /**
     * Removes before cancelling, so a second call for the same UUID finds nothing and does
     * nothing.
     */
    private void cancelAndRemoveTask(UUID id) {
        BukkitTask task = playerTasks.remove(id);
        if (task != null) task.cancel();
    }

    /**
     * Replaces any existing updater with one that first runs after updateInterval ticks and then
     * repeats at that period. The task stops itself once the player is offline, and while the
     * board is absent it runs but does nothing.
     */
    private void schedulePlayerUpdater(Player player) {
        UUID id = player.getUniqueId();
        cancelAndRemoveTask(id);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline()) { cancelAndRemoveTask(id); return; }
            if (playerBoards.containsKey(id)) refreshBoard(player);
        }, updateInterval, updateInterval);
        playerTasks.put(id, task);
    }

    /**
     * Returns seconds for inputs such as "30m", "5m30s" or "1h", or -1 for bad input. Only the
     * first number of each unit counts, and a bare number means seconds.
     */
    private int parseTime(String input) {
        if (input == null) return -1;
        input = input.trim().toLowerCase();
        if (input.isEmpty()) return -1;
        Matcher hm = Pattern.compile("(\\d+)h").matcher(input);
        Matcher mm = Pattern.compile("(\\d+)m").matcher(input);
        Matcher sm = Pattern.compile("(\\d+)s").matcher(input);
        int hours = 0, minutes = 0, seconds = 0;
        // A digit run too long for an int is rejected like any other bad input.
        try {
            if (hm.find()) hours   = Integer.parseInt(hm.group(1));
            if (mm.find()) minutes = Integer.parseInt(mm.group(1));
            if (sm.find()) seconds = Integer.parseInt(sm.group(1));
            // The bare-number branch runs only when no unit produced a non-zero value. For example
            // "45" gives 45 seconds, while "0m" is not all digits and returns -1.
            if (hours == 0 && minutes == 0 && seconds == 0) {
                if (!input.matches("\\d+")) return -1;
                seconds = Integer.parseInt(input);
            }
        } catch (NumberFormatException e) { return -1; }
        // Minutes and seconds are each capped at 59, so "60m" and a bare "90" return -1 while "1h"
        // gives 3600.
        if (seconds > 59 || minutes > 59) return -1;
        int total = hours * 3600 + minutes * 60 + seconds;
        // Anything above KEYALL_MAX is rejected. For example, "1h1s" gives 3601 and returns -1.
        return (total < 0 || total > KEYALL_MAX) ? -1 : total;
    }

    /**
     * Returns true when scoreboard.title or scoreboard.lines is missing, after overwriting
     * config.yml with the default and reloading it; false means the config was usable.
     */
    private boolean validateConfig() {
        try {
            String title = getConfig().getString("scoreboard.title");
            ConfigurationSection lines = getConfig().getConfigurationSection("scoreboard.lines");
            if (title == null || lines == null) throw new IllegalStateException("Missing keys");
            return false;
        } catch (Exception ex) {
            getLogger().severe("config.yml is broken — regenerating defaults.");
            saveResource("config.yml", true);
            reloadConfig();
            return true;
        }
    }

    /**
     * Looks up Paper's blank number format first; only if that fails is the server-internal blank
     * format looked up, via an INSTANCE field or the first declared constructor.
     */
    private void loadNumberFormats() {
        try {
            Class<?> nf = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            Method blank = nf.getMethod("blank");
            blank.setAccessible(true);
            paperBlankFormat = blank.invoke(null);
            getLogger().info("Paper NumberFormat loaded — red numbers hidden.");
        } catch (Throwable ignored) {}
        if (paperBlankFormat == null) {
            try {
                Class<?> bf = Class.forName("net.minecraft.network.chat.numbers.BlankFormat");
                try { Field f = bf.getDeclaredField("INSTANCE"); f.setAccessible(true); nmsBlankFormat = f.get(null); }
                catch (NoSuchFieldException e) { nmsBlankFormat = bf.getDeclaredConstructors()[0].newInstance(); }
                getLogger().info("NMS BlankFormat loaded — red numbers hidden.");
            } catch (Throwable t) { getLogger().warning("Number format hiding not available on this version - red numbers may show."); }
        }
    }

    // Hides the sidebar score numbers via Paper's API, or by writing the NMS blank format field directly.
    private void applyBlankFormat(Object target) {
        if (target == null) return;
        if (paperBlankFormat != null) {
            // The first public one-argument method named numberFormat that accepts the Paper value
            // is used, and success ends the method.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals("numberFormat") && m.getParameterCount() == 1) {
                    try { m.setAccessible(true); m.invoke(target, paperBlankFormat); return; }
                    catch (Throwable ignored) {}
                }
            }
        }
        // Gets the server-internal object behind the objective or score, then walks its class
        // hierarchy and writes the blank format into the first field named numberFormat or typed
        // to hold it. Errors are swallowed, so the numbers may still show.
        if (nmsBlankFormat != null) {
            try {
                Method gh = target.getClass().getMethod("getHandle");
                gh.setAccessible(true);
                Object nmsObj = gh.invoke(target);
                Class<?> cur = nmsObj.getClass();
                while (cur != null && cur != Object.class) {
                    for (Field f : cur.getDeclaredFields()) {
                        if (f.isSynthetic()) continue;
                        Class<?> ft = f.getType();
                        if (f.getName().equals("numberFormat") || (!ft.isPrimitive() && ft.isAssignableFrom(nmsBlankFormat.getClass()))) {
                            f.setAccessible(true); f.set(nmsObj, nmsBlankFormat); return;
                        }
                    }
                    cur = cur.getSuperclass();
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * The first decrement comes 20 ticks after enable. The timer itself never saves; the countdown
     * is stored only by the set and reset paths and by onDisable.
     */
    private void startCountdown() {
        // Ticks once per second on the main thread, where commands and the menu set the countdown
        // too, so the decrement never overwrites their value. It decrements to 0, and the next
        // tick wraps back to KEYALL_MAX.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (keyallCountdown > 0) keyallCountdown--; else keyallCountdown = KEYALL_MAX;
        }, 20L, 20L);
    }

    /**
     * One entry per direct key under scoreboard.lines, in the section's key order, so key order
     * rather than key names sets the line order; a missing value gives an empty line.
     */
    private List<String> readRawLines() {
        List<String>             result  = new ArrayList<>();
        ConfigurationSection     section = getConfig().getConfigurationSection("scoreboard.lines");
        if (section == null) return result;
        for (String key : section.getKeys(false)) result.add(section.getString(key, ""));
        return result;
    }

    /**
     * Shows minutes, seconds, or both. For example 3600 gives "60m", 330 gives "5m 30s", 45 gives
     * "45s" and 0 gives "0s".
     */
    public String getKeyallFormatted() {
        int mins    = keyallCountdown / 60;
        int secs    = keyallCountdown % 60;
        if (mins > 0 && secs == 0) return mins + "m";
        if (mins > 0) return mins + "m " + secs + "s";
        return secs + "s";
    }
}
