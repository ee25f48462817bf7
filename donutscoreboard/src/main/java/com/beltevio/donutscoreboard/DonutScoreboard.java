/*
 * Runs a per-player sidebar scoreboard for Bukkit-family servers and holds the state that the
 * manager, command and listener classes read and change through the getters and setters at the
 * end. onEnable creates those helpers first, then loads config and the persisted files, picks a
 * way to hide score numbers, registers the toggle alias, listeners and the API provider, and
 * finally schedules a board and a repeating updater for each eligible online player. A board gives
 * every line its own team and invisible entry, and the line text goes into the team prefix and
 * suffix, so a refresh rewrites only the lines whose rendered text changed. Beside this sit a
 * keyall countdown that runs commands when it reaches zero, admin commands, chest menus that
 * prompt for chat input, and a public override API with player, world and global layers. onDisable
 * saves state and puts everyone back on the main scoreboard.
 */
package com.beltevio.donutscoreboard;

import com.beltevio.donutscoreboard.API.DonutScoreboardAPI;
import com.beltevio.donutscoreboard.API.DonutScoreboardProvider;
import com.beltevio.donutscoreboard.Commands.MainCommand;
import com.beltevio.donutscoreboard.Commands.TabCompleter;
import com.beltevio.donutscoreboard.Commands.ToggleCommand;
import com.beltevio.donutscoreboard.Integrations.MetricsManager;
import com.beltevio.donutscoreboard.Integrations.PapiExpansion;
import com.beltevio.donutscoreboard.Listeners.PlayerJoinListener;
import com.beltevio.donutscoreboard.Listeners.PlayerWorldChangeListener;
import com.beltevio.donutscoreboard.Managers.AnimationManager;
import com.beltevio.donutscoreboard.Managers.AutoWorldManager;
import com.beltevio.donutscoreboard.Managers.CountdownManager;
import com.beltevio.donutscoreboard.Managers.GroupConfigLoader;
import com.beltevio.donutscoreboard.Managers.ScoreboardManager;
import com.beltevio.donutscoreboard.Managers.SettingsManager;
import com.beltevio.donutscoreboard.Managers.TokenManager;
import com.beltevio.donutscoreboard.Managers.WorldConfigLoader;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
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
 * The class is the plugin, a listener (onEnable registers it on itself) and the API implementation
 * published through DonutScoreboardProvider. The runtime collections are concurrent ones;
 * pendingChat, for one, is read from the asynchronous chat event as well as from main-thread code.
 */
public final class DonutScoreboard extends JavaPlugin implements Listener, DonutScoreboardAPI {

    // Unique invisible entries, one per sidebar slot
    private static final String[] SLOT_ENTRIES = {
        "\u00A70\u00A7r", "\u00A71\u00A7r", "\u00A72\u00A7r", "\u00A73\u00A7r",
        "\u00A74\u00A7r", "\u00A75\u00A7r", "\u00A76\u00A7r", "\u00A78\u00A7r",
        "\u00A79\u00A7r", "\u00A7a\u00A7r", "\u00A7b\u00A7r", "\u00A7c\u00A7r",
        "\u00A7d\u00A7r", "\u00A7e\u00A7r", "\u00A7f\u00A7r"
    };

    // PATTERNS
    private static final Pattern HEX_PATTERN       = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Splits a condition, after its tokens are resolved, into a left side, an operator and a right
     * side. The two-character operators come first in the alternation, so '>=' is not read as '>'
     * with '=5' on the right. The lazy left group stops at the first operator that fits: '10>=5'
     * gives '10', '>=', '5'.
     */
    private static final Pattern CONDITION_PATTERN =
            Pattern.compile("(.+?)\\s*(>=|<=|!=|==|>|<)\\s*(.+)");

    // PERMISSION CONSTANTS
    private static final String PERM_ADMIN  = "donutscoreboard.admin";
    /**
     * A player needs this permission, and toggle.command-enabled must be true in config, before
     * the toggle alias runs or offers tab completions.
     */
    private static final String PERM_TOGGLE = "donutscoreboard.toggle";
    /**
     * Each path here that schedules buildBoard checks this permission first. resolveFilter's
     * WITHOUT_PERMISSION option selects the players who lack it.
     */
    private static final String PERM_VIEW   = "donutscoreboard.view";

    // GUI TITLE CONSTANTS
    private static final String GUI_MAIN         = "DonutScoreboard";
    /**
     * Each menu is known only by its title. onInventoryClick routes a click by comparing the open
     * view's title with these six strings, so renaming one here also changes which clicks that
     * menu answers.
     */
    private static final String GUI_KEYALL       = "Keyall Configuration";
    private static final String GUI_WORLDS       = "Worlds Configuration";
    private static final String GUI_LINES        = "Line Editor";
    private static final String GUI_SETTINGS     = "Settings";
    private static final String GUI_KEYALL_EXEC  = "Keyall Execute";

    // The service id bStats gives this plugin's charts (set it once the plugin is registered there)
    private static final int BSTATS_PLUGIN_ID = 0;

    // RUNTIME STATE
    private final ConcurrentHashMap<UUID, Scoreboard>             playerBoards     = new ConcurrentHashMap<>();
    /**
     * For each player, holds the last rendered text of each slot. The array length equals the slot
     * count the board was built with, and refreshBoard rebuilds the whole board when the count it
     * computes differs.
     */
    private final ConcurrentHashMap<UUID, String[]>               lineCache        = new ConcurrentHashMap<>();
    /**
     * Holds one repeating updater task per player. schedulePlayerUpdater cancels and removes any
     * earlier task before it stores the new one, so a player never runs two at once.
     */
    private final ConcurrentHashMap<UUID, BukkitTask>             playerTasks      = new ConcurrentHashMap<>();
    /**
     * Holds the players who switched their board off. It is loaded from toggles.dat before any
     * board is scheduled, and the toggle and API paths write it back.
     */
    private final Set<UUID>                                        hiddenPlayers    = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player to the action that their next chat message answers. Menu buttons set it, and
     * onChat removes the entry as it reads it.
     */
    private final ConcurrentHashMap<UUID, String>                 pendingChat      = new ConcurrentHashMap<>();
    /**
     * Holds every UUID seen before, persisted in known_players.dat, so the default-on setting is
     * applied only the first time a player joins.
     */
    private final Set<UUID>                                        knownPlayers     = ConcurrentHashMap.newKeySet();
    /**
     * Blocks re-entrant builds. buildBoard ends by calling refreshBoard, and refreshBoard can call
     * buildBoard again when the line count changes, so this set cuts that cycle short.
     */
    private final Set<UUID>                                        buildingBoard    = ConcurrentHashMap.newKeySet();
    /**
     * Holds the time in milliseconds of each player's last handled menu click, used for a 250 ms
     * debounce.
     */
    private final ConcurrentHashMap<UUID, Long>                   guiCooldown      = new ConcurrentHashMap<>();

    // Config cache
    private volatile Map<String, String> cachedConditions = new HashMap<>();

    // Runtime overrides
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Integer, String>>  playerLineOverrides  = new ConcurrentHashMap<>();
    /**
     * Holds overrides set through the API. Line maps are keyed by a zero-based index into the line
     * list after condition filtering. applyLineOverrides applies the global map, then the world
     * map, then the player map, so the player's text wins at a shared index. resolveTitle checks
     * player, then world, then global.
     */
    private final ConcurrentHashMap<UUID, String>                               playerTitleOverrides = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, String>                            globalLineOverrides  = new ConcurrentHashMap<>();
    /**
     * null means there is no global title override. A timed setGlobalTitle sets it back to null
     * when its time runs out.
     */
    private volatile String                                                     globalTitleOverride  = null;
    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> worldLineOverrides  = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String>                             worldTitleOverrides  = new ConcurrentHashMap<>();

    /**
     * Seconds left until the keyall fires, persisted in keyall.dat. The commands, menu prompts and
     * setKeyallCountdown here keep it between 0 and keyallDuration; setKeyallCountdownInternal
     * writes it without any check.
     */
    private volatile int keyallCountdown = 3600;
    /**
     * Length of a full keyall cycle in seconds. loadSettings, the duration command, the chat
     * prompt and setKeyallDuration all floor it at 1.
     */
    private volatile int keyallDuration  = 3600;

    /**
     * cachedLines and cachedLineKeys are parallel lists read from scoreboard.lines in config
     * order, without the '-condition' keys. Index i of the keys names the config key whose text
     * sits at index i of the lines, and the line commands depend on this pairing to turn a line
     * number back into a key.
     */
    private volatile List<String> cachedLines    = Collections.emptyList();
    private volatile List<String> cachedLineKeys = Collections.emptyList();
    /**
     * Refresh period in ticks. loadSettings converts the configured seconds at 20 ticks per
     * second, so update-interval 2 gives 40.
     */
    private volatile long         updateInterval = 20L;
    /**
     * Holds only a validated alias: letters a to z, 1 to 10 characters, otherwise 'sb'.
     */
    private volatile String       commandAlias   = "sb";
    private volatile boolean      pluginEnabled  = true;
    private volatile String       toggleArgEnable  = "enable";
    private volatile String       toggleArgDisable = "disable";
    /**
     * This class reads and writes it only through getJoinDelay and setJoinDelay; the value counts
     * ticks.
     */
    private volatile long         joinDelay        = 2L;
    private volatile String       toggleFormatOn   = "&a&lON";
    private volatile String       toggleFormatOff  = "&c&lOFF";

    /**
     * World names where no board is shown, matched by exact name. saveDisabledWorlds writes it
     * back into config's disabled-worlds list.
     */
    private final Set<String> disabledWorlds = ConcurrentHashMap.newKeySet();

    /**
     * These are the global keyall settings. onKeyallZero uses them for online players whose world
     * file has no enabled keyall-execute section of its own.
     */
    private volatile boolean      keyallExecuteEnabled     = false;
    private volatile List<String> keyallExecuteCommands    = Collections.emptyList();
    private volatile boolean      keyallNotifyActionbar    = false;
    private volatile String       keyallNotifyActionbarMsg = "";
    private volatile boolean      keyallNotifyTitle        = false;
    private volatile String       keyallNotifyTitleMsg     = "";
    private volatile String       keyallNotifySubtitleMsg  = "";
    private volatile int          keyallNotifyFadeIn       = 10;
    private volatile int          keyallNotifyStay         = 60;
    private volatile int          keyallNotifyFadeOut      = 10;
    private volatile boolean      keyallNotifySound        = false;
    private volatile String       keyallNotifySoundName    = "";

    // BlankFormat strategy (resolved once in onEnable)
    private boolean blankFormatPaperApi  = false;  // true if NumberFormat class exists
    private boolean blankFormatNmsReflect = false; // true if NMS strategy works
    private Object  nmsBlankInstance     = null;   // cached NMS BlankFormat instance
    private Method  nmsGetHandleMethod   = null;   // CraftObjective#getHandle()
    private Field   nmsNumberFormatField = null;   // Optional number format field on the NMS objective

    /**
     * Guards toggleCommand.register, so onEnable registers the alias only once per instance.
     */
    private boolean commandRegistered = false;
    private WorldConfigLoader worldConfigLoader;
    private AnimationManager  animationManager;
    private UpdateChecker     updateChecker;
    private File              toggleFile;
    private File              keyallFile;
    private File              knownPlayersFile;
    /**
     * Set only in onEnable, when PlaceholderAPI is loaded. applyTokens calls PlaceholderAPI only
     * while it is true.
     */
    private boolean           papiEnabled   = false;
    private String            serverVersion = "unknown";
    private SettingsManager   settingsManager;
    private ScoreboardManager scoreboardManager;
    private AutoWorldManager  autoWorldManager;
    private GroupConfigLoader groupConfigLoader;
    private CountdownManager  countdownManager;
    private TokenManager      tokenManager;
    private MainCommand       mainCommand;
    private TabCompleter      tabCompleter;
    private ToggleCommand     toggleCommand;
    private MetricsManager    metricsManager;

    // LIFECYCLE
    @Override
    public void onEnable() {
        // Each helper receives this plugin and is created before any loading, because the load,
        // register and build calls below all go through them.
        settingsManager   = new SettingsManager(this);
        scoreboardManager = new ScoreboardManager(this);
        autoWorldManager  = new AutoWorldManager(this);
        groupConfigLoader = new GroupConfigLoader(this);
        worldConfigLoader = new WorldConfigLoader(this);
        animationManager  = new AnimationManager(this);
        countdownManager  = new CountdownManager(this);
        tokenManager      = new TokenManager(this);
        mainCommand       = new MainCommand(this);
        tabCompleter      = new TabCompleter(this);
        toggleCommand     = new ToggleCommand(this);

        settingsManager.detectServerVersion();

        // saveDefaultConfig writes the bundled config.yml only when none exists, so validateConfig
        // always has a file to check.
        saveDefaultConfig();
        settingsManager.validateConfig();
        // Toggles and known players load before any board is scheduled below, so a player who hid
        // their board keeps it hidden across a restart.
        settingsManager.loadToggles();
        loadKnownPlayers();
        settingsManager.loadSettings();
        countdownManager.loadKeyallCountdown();

        worldConfigLoader.load();
        groupConfigLoader.load();

        // Animations load before the ticker starts, so the first tick already has frames to
        // advance.
        animationManager.load();
        animationManager.startTicker();

        // Resolve blank format strategy
        detectBlankFormatStrategy();

        // The alias passed here is the one loadSettings just validated.
        if (!commandRegistered) {
            toggleCommand.register(commandAlias);
            commandRegistered = true;
        }

        // The expansion registers only when PlaceholderAPI is loaded. Setting papiEnabled then
        // lets token resolution hand each line to PlaceholderAPI.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PapiExpansion(this).register();
            papiEnabled = true;
            getLogger().info("PlaceholderAPI hooked!");
        }

        // Join and world-change handling comes from the two listener classes. This class also
        // listens, for menu clicks, chat prompts, first joins and quits.
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerWorldChangeListener(this), this);
        Bukkit.getPluginManager().registerEvents(this, this);

        // From here on, API users receive this instance. onDisable clears it before doing anything
        // else.
        DonutScoreboardProvider.set(this);

        // Build boards on enable/reload
        if (pluginEnabled) {
            // Covers players who are already online during a reload or late enable. Each one who
            // is visible, in an enabled world, not in an auto-disabled world and permitted gets a
            // board one tick later on the main thread, followed by a fresh updater.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!hiddenPlayers.contains(p.getUniqueId())
                        && !settingsManager.isWorldDisabled(p.getWorld())
                        && !autoWorldManager.isAutoDisabled(p.getWorld())
                        && p.hasPermission(PERM_VIEW)) {
                    scheduleMain(() -> {
                        scoreboardManager.buildBoard(p);
                        schedulePlayerUpdater(p);
                    }, 1L);
                }
            }
        }

        // The keyall timer starts only after the countdown value has been loaded above.
        countdownManager.startCountdown();

        updateChecker = new UpdateChecker(this);
        updateChecker.check();

        metricsManager = new MetricsManager(this, BSTATS_PLUGIN_ID);

        getLogger().info("DonutScoreboard v" + getDescription().getVersion() + " enabled on " + serverVersion
                + " [BlankFormat: " + getBlankFormatStrategyName() + "]");
    }

    @Override
    public void onDisable() {
        // The provider is cleared first, so API lookups find no instance while shutdown runs.
        DonutScoreboardProvider.set(null);
        // Hidden players, known players and the countdown are written to disk before any in-memory
        // state is cleared below.
        settingsManager.saveToggles();
        saveKnownPlayers();
        countdownManager.saveKeyallCountdown();

        // Cancelling every updater first stops a refresh from running against boards that are
        // about to be dropped.
        for (BukkitTask task : playerTasks.values()) {
            if (task != null) task.cancel();
        }
        playerTasks.clear();

        // Each online player goes back to the server's main scoreboard. A failure for one player
        // is swallowed, so the loop still reaches the rest.
        for (Player p : Bukkit.getOnlinePlayers()) {
            try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
            catch (Exception ignored) {}
        }

        // The API overrides live only in memory, so they are gone after a disable and enable
        // cycle.
        playerBoards.clear();
        lineCache.clear();
        playerLineOverrides.clear();
        playerTitleOverrides.clear();
        globalLineOverrides.clear();
        globalTitleOverride = null;
        worldLineOverrides.clear();
        worldTitleOverrides.clear();
    }

    // SERVER VERSION DETECTION
    private void detectServerVersion() {
        // Paper is checked before Purpur and Spigot, so a version string that names more than one
        // gets the first name that matches.
        String version = Bukkit.getVersion();
        String bv      = Bukkit.getBukkitVersion();
        if      (version.contains("Paper"))   serverVersion = "Paper "   + bv;
        else if (version.contains("Purpur"))  serverVersion = "Purpur "  + bv;
        else if (version.contains("Spigot"))  serverVersion = "Spigot "  + bv;
        else                                  serverVersion = "Bukkit "  + bv;
    }

    // BLANK FORMAT STRATEGY
    /**
     * Detects the way to hide scoreboard numbers on the running server.
     *
     * Strategy:
     *   1. Try Paper API              → blankFormatPaperApi = true
     *   2. Try NMS reflection         → blankFormatNmsReflect = true, nmsBlankInstance set
     *   3. Fallback: score numbers stay visible, but the plugin still loads
     */
    private void detectBlankFormatStrategy() {
        // Preferred: Paper API
        try {
            // The mere presence of Paper's NumberFormat class selects the Paper strategy. No call
            // is tried here; if a call fails later, applyBlankFormat only logs it.
            Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            blankFormatPaperApi = true;
            getLogger().info("[BlankFormat] Using Paper API strategy.");
            return;
        } catch (ClassNotFoundException ignored) {
            // Not available — fall through to NMS reflection
        }

        // Fallback: NMS reflection
        try {
            // Reached only when the Paper class is missing. Loading this server-internal class
            // fails on servers that lack it, and the catch below then logs the warning and leaves
            // numbers visible.
            Class<?> blankCls = Class.forName("net.minecraft.network.chat.numbers.BlankFormat");

            // Use any static field of matching type, else call the first constructor
            Object instance = null;
            // A static field whose type is the class itself is taken as the shared instance. If no
            // such field holds a value, the first declared constructor is called with no
            // arguments.
            for (Field f : blankCls.getDeclaredFields()) {
                if (f.getType() == blankCls) {
                    f.setAccessible(true);
                    instance = f.get(null);
                    if (instance != null) break;
                }
            }
            if (instance == null) {
                instance = blankCls.getDeclaredConstructors()[0].newInstance();
            }
            if (instance == null) throw new RuntimeException("Cannot obtain BlankFormat instance");
            nmsBlankInstance = instance;

            // Resolve CraftObjective.getHandle() — bridges Bukkit API to NMS Objective
            Class<?> craftObjClass = Class.forName(
                    Bukkit.getServer().getClass().getPackage().getName() + ".scoreboard.CraftObjective");
            // The CraftObjective class is looked up in the package of the running server's
            // implementation class. The return type of getHandle then gives the internal objective
            // class without naming it.
            nmsGetHandleMethod = craftObjClass.getMethod("getHandle");
            Class<?> nmsObjClass = nmsGetHandleMethod.getReturnType();

            // Find the Optional number format field — check known names first, then scan
            Field found = null;
            // The field named numberFormat is tried first, and it is accepted whatever its type.
            try {
                Field f = nmsObjClass.getDeclaredField("numberFormat");
                f.setAccessible(true); found = f;
            } catch (NoSuchFieldException ignored) {}

            if (found == null) {
                // Next, a fixed list of short field names is tried in order, and a name counts
                // only if its field is of type Optional.
                for (String name : new String[]{"h", "i", "j", "g", "f", "e"}) {
                    try {
                        Field f = nmsObjClass.getDeclaredField(name);
                        if (f.getType() == Optional.class) {
                            f.setAccessible(true); found = f; break;
                        }
                    } catch (NoSuchFieldException ignored) {}
                }
            }

            if (found == null) {
                // Last, the scan takes the first declared field of type Optional that it finds,
                // whatever its name.
                for (Field f : nmsObjClass.getDeclaredFields()) {
                    if (f.getType() == Optional.class) {
                        f.setAccessible(true); found = f; break;
                    }
                }
            }

            if (found == null) throw new RuntimeException("Cannot find numberFormat field on NMS Objective");
            nmsNumberFormatField = found;
            blankFormatNmsReflect = true;
            getLogger().info("[BlankFormat] Using NMS reflection strategy (field: " + nmsNumberFormatField.getName() + ").");

        } catch (Exception e) {
            // Any exception in the block leaves both flags false, so getBlankFormatStrategyName
            // reports NONE and applyBlankFormat does nothing.
            getLogger().warning("[BlankFormat] NMS reflection failed: " + e.getMessage() + " — score numbers will be visible.");
        }
    }

    /**
     * Used only in the enable log line, so the log shows which hiding strategy is active.
     */
    private String getBlankFormatStrategyName() {
        if (blankFormatPaperApi)   return "PaperAPI";
        if (blankFormatNmsReflect) return "NMSReflect";
        return "NONE";
    }

    /**
     * Apply blank format to an objective using whichever strategy was detected.
     */
    private void applyBlankFormat(Objective objective) {
        if (objective == null) return;
        if (blankFormatPaperApi) {
            try { objective.numberFormat(NumberFormat.blank()); }
            catch (Exception e) { getLogger().warning("[BlankFormat-PaperAPI] Failed: " + e.getMessage()); }
        } else if (blankFormatNmsReflect) {
            try {
                // Writes Optional.of(the blank instance) into the internal objective's format
                // field, which hides the number on every score of that objective. An exception is
                // logged each time a board is built.
                Object nmsObjective = nmsGetHandleMethod.invoke(objective);
                nmsNumberFormatField.set(nmsObjective, Optional.of(nmsBlankInstance));
            } catch (Exception e) { getLogger().warning("[BlankFormat-NMS] Failed: " + e.getMessage()); }
        }
    }

    /**
     * Same as applyBlankFormat(Objective) but for individual scores.
     * Only the Paper API strategy patches scores.
     */
    private void applyBlankFormatToScore(Score score) {
        // With the Paper strategy, buildBoard blanks both the objective and each score. Under NMS
        // the objective field alone does it.
        if (score == null) return;
        if (blankFormatPaperApi) {
            try { score.numberFormat(NumberFormat.blank()); }
            catch (Exception ignored) {}
        }
        // NMS strategy: numberFormat set on the objective covers all scores
    }

    // LOAD
    private void loadSettings() {
        // Reads every setting into the volatile fields, so board code reads fields instead of the
        // config on each refresh.
        pluginEnabled  = getConfig().getBoolean("enabled", true);
        int seconds    = getConfig().getInt("update-interval", 1);
        // update-interval is in seconds, and the result has a floor of 1 tick: 3 gives 60 ticks,
        // while 0 or a negative value gives max(1, 0) = 1 tick.
        updateInterval = Math.max(1L, seconds * 20L);
        keyallDuration = Math.max(1, getConfig().getInt("keyall-duration", 3600));

        // Lines, keys and conditions all come from the same scoreboard.lines section. Lines and
        // keys skip the same '-condition' keys, so they stay in step index by index.
        cachedLines      = readRawLines();
        cachedLineKeys   = readRawLineKeys();
        cachedConditions = readConditions();

        String raw = getConfig().getString("toggle.command", "sb");
        commandAlias       = validateAlias(raw);
        String rawEnable   = getConfig().getString("toggle.args.enable",  "enable");
        String rawDisable  = getConfig().getString("toggle.args.disable", "disable");
        // Toggle arguments must be letters only and are lowercased. Anything else, such as 'on1'
        // or a missing value, falls back to the default word.
        toggleArgEnable    = (rawEnable  != null && rawEnable.matches("[a-zA-Z]+"))  ? rawEnable.toLowerCase()  : "enable";
        toggleArgDisable   = (rawDisable != null && rawDisable.matches("[a-zA-Z]+")) ? rawDisable.toLowerCase() : "disable";

        // Clearing before adding means a world removed from disabled-worlds becomes enabled again
        // on reload.
        disabledWorlds.clear();
        disabledWorlds.addAll(getConfig().getStringList("disabled-worlds"));

        keyallExecuteEnabled     = getConfig().getBoolean("keyall-execute.enabled", false);
        keyallExecuteCommands    = getConfig().getStringList("keyall-execute.commands");
        keyallNotifyActionbar    = getConfig().getBoolean("keyall-execute.notify.actionbar-enabled", false);
        keyallNotifyActionbarMsg = getConfig().getString("keyall-execute.notify.actionbar-message", "");
        keyallNotifyTitle        = getConfig().getBoolean("keyall-execute.notify.title-enabled", false);
        keyallNotifyTitleMsg     = getConfig().getString("keyall-execute.notify.title-message", "");
        keyallNotifySubtitleMsg  = getConfig().getString("keyall-execute.notify.subtitle-message", "");
        keyallNotifyFadeIn       = getConfig().getInt("keyall-execute.notify.title-fade-in", 10);
        keyallNotifyStay         = getConfig().getInt("keyall-execute.notify.title-stay", 60);
        keyallNotifyFadeOut      = getConfig().getInt("keyall-execute.notify.title-fade-out", 10);
        keyallNotifySound        = getConfig().getBoolean("keyall-execute.notify.sound-enabled", false);
        // The sound name is kept as text. playSound turns it into a Sound later and tries a
        // fallback name if that fails.
        keyallNotifySoundName    = getConfig().getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP");
    }

    /**
     * A key such as 'line-3-condition' attaches its value to the base key 'line-3'. Conditions
     * therefore live beside the lines in the same section and match lines by key, not by position.
     * A missing section gives an empty map, which turns filtering off.
     */
    private Map<String, String> readConditions() {
        Map<String, String> map = new HashMap<>();
        ConfigurationSection section =
                getConfig().getConfigurationSection("scoreboard.lines");
        if (section == null) return map;
        for (String key : section.getKeys(false)) {
            if (key.endsWith("-condition")) {
                String baseKey = key.substring(0, key.length() - "-condition".length());
                map.put(baseKey, section.getString(key, ""));
            }
        }
        return map;
    }

    private String validateAlias(String raw) {
        if (raw == null) return "sb";
        String c = raw.trim().toLowerCase();
        // The alias is trimmed and lowercased, then must be 1 to 10 letters: ' SB ' becomes 'sb',
        // while 'sb2' or an 11-letter word falls back to 'sb'.
        if (c.isEmpty() || c.length() > 10 || !c.matches("[a-z]+")) return "sb";
        return c;
    }

    private boolean isWorldDisabled(World world) {
        // A null world never counts as disabled.
        return world != null && disabledWorlds.contains(world.getName());
    }

    private boolean canView(Player player) {
        return player.hasPermission(PERM_VIEW);
    }

    // KEYALL PERSISTENCE
    private void loadKeyallCountdown() {
        // A missing file starts a full cycle. A non-negative number on the first line becomes the
        // countdown. A negative number or an empty file leaves the field as it was, and unparsable
        // text falls back to the full duration.
        keyallFile = new File(getDataFolder(), "keyall.dat");
        if (!keyallFile.exists()) { keyallCountdown = keyallDuration; return; }
        try (BufferedReader r = new BufferedReader(new FileReader(keyallFile))) {
            String line = r.readLine();
            if (line != null) {
                int val = Integer.parseInt(line.trim());
                if (val >= 0) keyallCountdown = val;
            }
        } catch (Exception ignored) { keyallCountdown = keyallDuration; }
    }

    private void saveKeyallCountdown() {
        safeWriteFile(keyallFile, String.valueOf(keyallCountdown));
    }

    // KNOWN PLAYERS PERSISTENCE
    private void loadKnownPlayers() {
        // The file holds one UUID per line. Blank lines are skipped, and a line that does not
        // parse is skipped on its own, so a damaged line loses only that entry.
        knownPlayersFile = new File(getDataFolder(), "known_players.dat");
        if (!knownPlayersFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(knownPlayersFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    try { knownPlayers.add(UUID.fromString(line)); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    private void saveKnownPlayers() {
        StringBuilder sb = new StringBuilder();
        // Writes every known UUID, one per line, in the format loadKnownPlayers reads.
        for (UUID id : knownPlayers) sb.append(id.toString()).append('\n');
        safeWriteFile(knownPlayersFile, sb.toString());
    }

    // TOGGLE PERSISTENCE
    private void loadToggles() {
        // Same format as known_players.dat: one UUID per line, with bad lines skipped on their
        // own.
        toggleFile = new File(getDataFolder(), "toggles.dat");
        if (!toggleFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(toggleFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    try { hiddenPlayers.add(UUID.fromString(line)); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    private void saveToggles() {
        StringBuilder sb = new StringBuilder();
        for (UUID id : hiddenPlayers) sb.append(id.toString()).append('\n');
        safeWriteFile(toggleFile, sb.toString());
    }

    /**
     * Writes a sibling '.tmp' file first, then deletes the target and renames the temporary file
     * into its place, so the old file stays intact until the new content has been fully written.
     * Any exception, including a null file, ends the save without a message.
     */
    public void safeWriteFile(File file, String content) {
        try {
            // The data folder is created on demand, because the temporary file has to sit beside
            // the target.
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            File tmp = new File(file.getParent(), file.getName() + ".tmp");
            try (PrintWriter w = new PrintWriter(new FileWriter(tmp))) { w.print(content); }
            // The target is deleted first because File.renameTo does not replace an existing file
            // on every platform.
            if (file.exists()) file.delete();
            tmp.renameTo(file);
        } catch (Exception ignored) {}
    }

    // TOGGLE COMMAND
    private void registerToggleCommand(String alias) {
        // Looks up getCommandMap on the server reflectively and registers a command object
        // directly into the map under the prefix 'donutscoreboard', so the configurable alias
        // works without an entry in the plugin description. Any failure is swallowed and the alias
        // is simply not registered.
        try {
            final DonutScoreboard plugin = this;
            Object commandMap = Bukkit.getServer().getClass()
                    .getMethod("getCommandMap").invoke(Bukkit.getServer());

            // The usage text is built from the toggle words current at registration, so later
            // changes to those words do not change it.
            Command cmd = new Command(alias, "",
                    "/" + alias + " [" + toggleArgEnable + "|" + toggleArgDisable + "]",
                    Collections.emptyList()) {

                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    // Returning true in every case keeps the server from printing a usage message;
                    // handleToggleCommand does its own replies.
                    handleToggleCommand(sender, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String lbl, String[] args) {
                    // The config is read on each call, so turning the command off in the settings
                    // menu hides completions at once.
                    if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return Collections.emptyList();
                    if (!(sender instanceof Player) || !sender.hasPermission(PERM_TOGGLE)) return Collections.emptyList();
                    // Only the first argument completes, by prefix after lowercasing: typing 'en'
                    // offers 'enable'.
                    if (args.length == 1) {
                        List<String> r = new ArrayList<>();
                        for (String o : Arrays.asList(toggleArgEnable, toggleArgDisable))
                            if (o.startsWith(args[0].toLowerCase())) r.add(o);
                        return r;
                    }
                    return Collections.emptyList();
                }

                @Override
                public boolean testPermissionSilent(CommandSender sender) {
                    // Hides the command from anyone who lacks the permission, and from everyone
                    // while the config switch is off. Because the switch is read on each call, no
                    // re-registration is needed after a toggle.
                    return plugin.getConfig().getBoolean("toggle.command-enabled", false)
                            && sender.hasPermission(PERM_TOGGLE);
                }
            };

            commandMap.getClass().getMethod("register", String.class, Command.class)
                    .invoke(commandMap, "donutscoreboard", cmd);
        } catch (Exception ignored) {}
    }

    /**
     * Console senders, a switched-off command and a missing toggle permission all return without a
     * reply.
     */
    private void handleToggleCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player))                                       return;
        if (!getConfig().getBoolean("toggle.command-enabled", false))          return;
        if (!sender.hasPermission(PERM_TOGGLE))                                return;

        Player player = (Player) sender;
        UUID   id     = player.getUniqueId();

        if (!canView(player)) {
            sendFeedback(player, ChatColor.RED + "You don't have permission to view the scoreboard.", SoundType.ERROR);
            return;
        }

        boolean enable;
        // An explicit argument picks the direction. With no argument or an unknown one the state
        // flips: a hidden player is shown, a visible one hidden.
        if      (args.length >= 1 && args[0].equalsIgnoreCase(toggleArgEnable))  enable = true;
        else if (args.length >= 1 && args[0].equalsIgnoreCase(toggleArgDisable)) enable = false;
        else                                                                      enable = hiddenPlayers.contains(id);

        // Showing the board is refused in a disabled world, while hiding it goes ahead in any
        // world.
        if (enable && isWorldDisabled(player.getWorld())) {
            sendFeedback(player, ChatColor.RED + "Scoreboard is disabled in this world.", SoundType.ERROR);
            return;
        }

        String section    = enable ? "toggle.enable" : "toggle.disable";
        String defaultChat = enable ? "&aYou have enabled scoreboard." : "&cYou have disabled scoreboard.";
        // Each direction has its own config section, and the action bar text defaults to the chat
        // text when it is not set.
        String rawChatMsg = getConfig().getString(section + ".chat-message", defaultChat);
        String rawBarMsg  = getConfig().getString(section + ".actionbar-message", rawChatMsg);

        if (enable) {
            // A request that changes nothing, such as enabling an already visible board, returns
            // before any save, message or sound.
            if (!hiddenPlayers.contains(id)) return;
            hiddenPlayers.remove(id);
            scheduleMain(() -> { buildBoard(player); schedulePlayerUpdater(player); }, 1L);
        } else {
            if (hiddenPlayers.contains(id)) return;
            hiddenPlayers.add(id);
            // Hiding tears down the updater, board and cache at once, then switches the player to
            // the main scoreboard one tick later on the main thread.
            cancelAndRemoveTask(id);
            playerBoards.remove(id);
            lineCache.remove(id);
            scheduleMain(() -> {
                try { player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
                catch (Exception ignored) {}
            }, 1L);
        }

        // Toggles are saved straight away, so the choice survives a crash and not only a clean
        // shutdown.
        saveToggles();

        // Chat, action bar and sound default to on, and the title defaults to off. A section can
        // set each one on its own.
        if (getConfig().getBoolean(section + ".chat-enabled", true) && rawChatMsg != null)
            player.sendMessage(colorizeStatic(rawChatMsg));

        if (getConfig().getBoolean(section + ".actionbar-enabled", true) && rawBarMsg != null)
            sendActionBar(player, colorizeStatic(rawBarMsg));

        if (getConfig().getBoolean(section + ".sound-enabled", true))
            playSound(player, getConfig().getString(section + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP"));

        if (getConfig().getBoolean(section + ".title-enabled", false))
            sendTitle(player,
                    colorizeStatic(getConfig().getString(section + ".title-message",    "")),
                    colorizeStatic(getConfig().getString(section + ".subtitle-message", "")),
                    getConfig().getInt(section + ".title-fade-in",  10),
                    getConfig().getInt(section + ".title-stay",     40),
                    getConfig().getInt(section + ".title-fade-out", 10));
    }

    // TAB COMPLETE
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Completion is answered only for the main command and is passed to TabCompleter. The
        // alias command completes inside its own object.
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return Collections.emptyList();
        return tabCompleter.complete(sender, args);
    }

    // The main class's own completion, which TabCompleter now does in fuller form
    private List<String> completeCommand(CommandSender sender, Command command,
                                         String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return Collections.emptyList();
        // At the first word, admins see the eight subcommands filtered by prefix, and everyone
        // else sees nothing.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            if (sender.hasPermission(PERM_ADMIN))
                opts.addAll(Arrays.asList("reload","reset","gui","keyall","world","line","title","interval"));
            List<String> r = new ArrayList<>();
            for (String o : opts) if (o.startsWith(args[0].toLowerCase())) r.add(o);
            return r;
        }
        // Past the first word, nothing is offered to anyone without the admin permission.
        if (!sender.hasPermission(PERM_ADMIN)) return Collections.emptyList();
        String sub = args[0].toLowerCase();

        if (args.length == 2) {
            List<String> opts = new ArrayList<>();
            if (sub.equals("keyall"))    opts.addAll(Arrays.asList("time","duration"));
            if (sub.equals("world"))     opts.addAll(Arrays.asList("enable","disable","list"));
            if (sub.equals("line"))      opts.addAll(Arrays.asList("edit","delete","empty","reset","add","swap"));
            if (sub.equals("title"))     opts.addAll(Arrays.asList("edit","reset"));
            List<String> r = new ArrayList<>();
            for (String o : opts) if (o.startsWith(args[1].toLowerCase())) r.add(o);
            return r;
        }

        if (args.length == 3) {
            if (sub.equals("keyall") && args[1].equalsIgnoreCase("time")) {
                List<String> r = new ArrayList<>();
                for (String o : Arrays.asList("set","reset"))
                    if (o.startsWith(args[2].toLowerCase())) r.add(o);
                return r;
            }
            if (sub.equals("world")) {
                String mode = args[1].toLowerCase();
                List<String> r = new ArrayList<>();
                // 'enable' offers the currently disabled names. 'disable' offers loaded worlds
                // that are not yet disabled. Both match the typed prefix without regard to case.
                if (mode.equals("enable")) {
                    for (String wn : disabledWorlds)
                        if (wn.toLowerCase().startsWith(args[2].toLowerCase())) r.add(wn);
                } else if (mode.equals("disable")) {
                    for (World bw : Bukkit.getWorlds())
                        if (!disabledWorlds.contains(bw.getName())
                                && bw.getName().toLowerCase().startsWith(args[2].toLowerCase()))
                            r.add(bw.getName());
                }
                return r;
            }
            if (sub.equals("line")) {
                String mode = args[1].toLowerCase();
                if (mode.equals("edit") || mode.equals("delete")
                        || mode.equals("empty") || mode.equals("swap")) {
                    // Line numbers run from 1 to the count of the player's world override file if
                    // one exists, and otherwise to the count of the config lines.
                    int c = getContextLineCount(sender);
                    List<String> r = new ArrayList<>();
                    for (int i = 1; i <= c; i++) {
                        String s = String.valueOf(i);
                        if (s.startsWith(args[2])) r.add(s);
                    }
                    return r;
                }
            }
        }

        // For 'line edit <n>', the current text of that line is offered whole if it starts with
        // what was typed, so an admin can edit it in place. An empty fourth argument always offers
        // it.
        if (args.length == 4 && sub.equals("line") && args[1].equalsIgnoreCase("edit")) {
            try {
                int num = Integer.parseInt(args[2]);
                List<String> lines = getContextLinesForSender(sender);
                if (num >= 1 && num <= lines.size()) {
                    String current = lines.get(num - 1);
                    if (args[3].isEmpty() || current.toLowerCase().startsWith(args[3].toLowerCase()))
                        return Collections.singletonList(current);
                }
            } catch (NumberFormatException ignored) {}
            return Collections.emptyList();
        }

        if (args.length == 4 && sub.equals("line") && args[1].equalsIgnoreCase("swap")) {
            List<String> r = new ArrayList<>();
            if ("with".startsWith(args[3].toLowerCase())) r.add("with");
            return r;
        }

        // Completes the second line number of a swap only after the literal word 'with'.
        if (args.length == 5 && sub.equals("line") && args[1].equalsIgnoreCase("swap")
                && args[3].equalsIgnoreCase("with")) {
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
     * A world with its own override file takes precedence. A console sender has no world, so it
     * gets the config line count.
     */
    private int getContextLineCount(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines.size();
        }
        return cachedLines.size();
    }

    private List<String> getContextLinesForSender(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines;
        }
        return cachedLines;
    }

    // COMMAND HANDLER
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Delegates to MainCommand and returns true, so the server never prints a usage line for
        // this command.
        if (!command.getName().equalsIgnoreCase("donutscoreboard")) return true;
        mainCommand.handle(sender, args);
        return true;
    }

    /**
     * With no arguments or no admin permission, the sender gets the info page instead of an error.
     */
    private void handleCommand(CommandSender sender, String[] args) {
        if (args.length == 0)  { sendInfo(sender); return; }
        if (!sender.hasPermission(PERM_ADMIN)) { sendInfo(sender); return; }
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload":   doReload(sender);                                         break;
            case "reset":    doReset(sender);                                           break;
            // The menu opens one tick later, outside the command call.
            case "gui":
                if (!(sender instanceof Player)) { sender.sendMessage(ChatColor.RED + "Only players."); return; }
                scheduleMain(() -> openMainGui((Player) sender), 1L);
                break;
            case "interval": handleInterval(sender, args);                              break;
            case "title":    handleTitleCommand(sender, args);                          break;
            case "line":     handleLineCommand(sender, args);                           break;
            case "keyall":   handleKeyallCommand(sender, args);                         break;
            case "world":    handleWorldCommand(sender, args);                           break;
            default:         sendInfo(sender);                                           break;
        }
    }

    // RELOAD / RESET
    private void doReload(CommandSender sender) {
        reloadConfig();
        // validateConfig returns true when it had to restore the bundled config. Reload then
        // reports a broken config and stops before settings are read again.
        if (validateConfig()) { sendFeedback(sender, ChatColor.RED + "Config is broken.", SoundType.ERROR); return; }
        // Copies the disabled worlds before loadSettings replaces them, so each player's world can
        // be compared before and after.
        Set<String> old = new HashSet<>(disabledWorlds);
        loadSettings();
        worldConfigLoader.load();
        animationManager.load();
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean was = old.contains(p.getWorld().getName());
            // A plugin switched off counts as disabled everywhere, so nobody keeps or gets a board.
            boolean now = !pluginEnabled || isWorldDisabled(p.getWorld());
            // For each player: if the world became disabled, or the plugin is off, the board is
            // removed. If it became enabled, a board and updater are built for a visible,
            // permitted player. If it stayed enabled, the cache is dropped and the board rebuilt
            // so new lines and titles show. A player in a world disabled both before and after is
            // left alone.
            if (!was && now) removeBoard(p);
            else if (was && !now && !hiddenPlayers.contains(p.getUniqueId()) && canView(p))
                scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
            else if (!now && !hiddenPlayers.contains(p.getUniqueId()) && canView(p))
                scheduleMain(() -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L);
        }
        sendFeedback(sender, ChatColor.GREEN + "Config reloaded.", SoundType.SUCCESS);
    }

    /**
     * Overwrites config.yml with the bundled copy, then reloads settings, world files and
     * animations, and rebuilds every eligible board.
     */
    private void doReset(CommandSender sender) {
        saveResource("config.yml", true);
        reloadConfig();
        validateConfig();
        loadSettings();
        worldConfigLoader.load();
        animationManager.load();
        refreshAllBoards();
        sendFeedback(sender, ChatColor.GREEN + "Config has been reset.", SoundType.SUCCESS);
    }

    // INTERVAL
    private void handleInterval(CommandSender sender, String[] args) {
        if (args.length < 2) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb interval <seconds>", SoundType.ERROR); return; }
        try {
            int s = Integer.parseInt(args[1]);
            // Only 1 to 60 seconds is accepted.
            if (s < 1 || s > 60) { sendFeedback(sender, ChatColor.RED + "Must be 1-60.", SoundType.ERROR); return; }
            // Ticks are set directly here, so 5 gives 100. The updaters are then restarted,
            // because a runTaskTimer keeps the period it was scheduled with.
            getConfig().set("update-interval", s); saveConfig(); updateInterval = s * 20L;
            for (Player p : Bukkit.getOnlinePlayers())
                if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()) && canView(p))
                    schedulePlayerUpdater(p);
            sendFeedback(sender, ChatColor.GREEN + "Refresh rate set to " + s + "s.", SoundType.SUCCESS);
        } catch (NumberFormatException e) { sendFeedback(sender, ChatColor.RED + "Not a number.", SoundType.ERROR); }
    }

    // TITLE
    private void handleTitleCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb title <edit|reset>", SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        boolean isWorld = false; String worldName = null;
        if (sender instanceof Player) {
            // A player standing in a world that has an override file edits that file's title. The
            // console, and players in other worlds, edit the config title.
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName(); }
        }
        if (action.equals("reset")) {
            // Resetting a world title writes the world's own name as its title.
            if (isWorld) worldConfigLoader.saveWorldTitle(worldName, worldName);
            else {
                // The global reset writes a fixed gradient title into config, then saves, reloads
                // and rereads settings so resolveTitle sees it.
                getConfig().set("scoreboard.title", "&#007DFC&lD&#0088FC&lo&#0092FC&ln&#009DFC&lu&#00A8FC&lt&#00B3FC&l S&#00BDFC&lM&#00C8FC&lP");
                saveConfig(); reloadConfig(); loadSettings();
            }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Title reset.", SoundType.SUCCESS);
        } else if (action.equals("edit")) {
            if (args.length < 3) {
                // Without text, a player gets a clickable message that fills the chat box with the
                // command and the current title, ready to edit. The console gets a usage line
                // instead.
                if (sender instanceof Player)
                    suggestCommand((Player) sender, "/donutscoreboard title edit " + (isWorld ? worldConfigLoader.getOverride(worldName).title : getConfig().getString("scoreboard.title","")));
                else sendFeedback(sender, ChatColor.RED + "Usage: /dsb title edit <text>", SoundType.ERROR);
                return;
            }
            // Every word from the third on is joined with single spaces, so titles can contain
            // spaces.
            String text = joinArgs(args, 2);
            if (isWorld) worldConfigLoader.saveWorldTitle(worldName, text);
            else { getConfig().set("scoreboard.title", text); saveConfig(); reloadConfig(); loadSettings(); }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Title updated.", SoundType.SUCCESS);
        }
    }

    // LINE
    private void handleLineCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb line <edit|delete|empty|reset|add|swap>", SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // Swap has its own argument layout, 'line swap <n> with <n>', so it is handled before the
        // shared number parsing.
        if (action.equals("swap")) { handleSwapCommand(sender, args); return; }
        boolean isWorld = false; String worldName = null;
        List<String> lines, keys;
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName();
                // The lists are copied, so edits below never touch the cached lists or the world
                // override until they are saved and reloaded.
                lines = new ArrayList<>(ov.lines); keys = new ArrayList<>(ov.lineKeys);
            } else { lines = new ArrayList<>(cachedLines); keys = new ArrayList<>(cachedLineKeys); }
        } else { lines = new ArrayList<>(cachedLines); keys = new ArrayList<>(cachedLineKeys); }

        if (action.equals("reset")) {
            if (isWorld) {
                File f = worldConfigLoader.getWorldFile(worldName);
                if (f.exists()) {
                    try {
                        // The bundled example world file is written out, without replacing an
                        // existing one, and its lines section is copied into this world's file.
                        // Errors are ignored, and the world override reloads either way.
                        saveResource("custom_worlds/example.yml", false);
                        File ex = new File(getDataFolder(), "custom_worlds/example.yml");
                        YamlConfiguration ey = YamlConfiguration.loadConfiguration(ex);
                        YamlConfiguration wy = new YamlConfiguration(); wy.load(f);
                        wy.set("scoreboard.lines", ey.getConfigurationSection("scoreboard.lines"));
                        wy.save(f);
                    } catch (Exception ignored) {}
                }
                worldConfigLoader.reloadWorldOverride(worldName);
            } else {
                // Only the lines section is taken from the bundled config.yml; the other settings stay.
                try (InputStream in = getResource("config.yml")) { getConfig().set("scoreboard.lines", YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)).getConfigurationSection("scoreboard.lines")); } catch (Exception ignored) {}
                // Save, reload and loadSettings run in that order, so cachedLines and
                // cachedLineKeys reflect the file just written.
                saveConfig(); reloadConfig(); loadSettings();
            }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Lines reset.", SoundType.SUCCESS); return;
        }

        if (action.equals("add")) {
            String text = args.length >= 3 ? joinArgs(args, 2) : "&fYour text here";
            // Pick a key not used yet, so an existing line is never overwritten
            int next = keys.size() + 1;
            while (keys.contains("line-" + next)) next++;
            // The search starts at the line count plus one and climbs past taken keys: with keys
            // line-1, line-2 and line-5, it starts at 4, which is free, so the new key is line-4.
            // It still appends to the end, because config order, not the number, sets position.
            String nk = "line-" + next;
            // A world file is rewritten from the full ordered map. The LinkedHashMap keeps
            // existing order and puts the new key last.
            if (isWorld) { LinkedHashMap<String,String> m = buildLineMap(keys, lines); m.put(nk, text); worldConfigLoader.saveWorldLines(worldName, worldConfigLoader.getOverride(worldName).title, m); }
            else { getConfig().set("scoreboard.lines." + nk, text); saveConfig(); reloadConfig(); loadSettings(); }
            // The reported number is the new line's position, one past the old count.
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Line " + (keys.size() + 1) + " added.", SoundType.SUCCESS); return;
        }

        if (args.length < 3) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb line " + action + " <number>", SoundType.ERROR); return; }
        int num;
        try { num = Integer.parseInt(args[2]); }
        catch (NumberFormatException e) { sendFeedback(sender, ChatColor.RED + "Not a number.", SoundType.ERROR); return; }
        // Line numbers count from 1 over the unfiltered list, so a line hidden by its condition
        // still has a number.
        if (num < 1 || num > lines.size()) { sendFeedback(sender, ChatColor.RED + "Line " + num + " doesn't exist.", SoundType.ERROR); return; }
        int idx = num - 1;

        if (action.equals("edit")) {
            // An edit with no text after the number returns without a reply.
            if (args.length < 4) return;
            String text = joinArgs(args, 3);
            if (isWorld) { LinkedHashMap<String,String> m = buildLineMap(keys, lines); m.put(keys.get(idx), text); worldConfigLoader.saveWorldLines(worldName, worldConfigLoader.getOverride(worldName).title, m); }
            else { getConfig().set("scoreboard.lines." + keys.get(idx), text); saveConfig(); reloadConfig(); loadSettings(); }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Line " + num + " updated.", SoundType.SUCCESS);
        } else if (action.equals("delete")) {
            if (isWorld) { LinkedHashMap<String,String> m = buildLineMap(keys, lines); m.remove(keys.get(idx)); worldConfigLoader.saveWorldLines(worldName, worldConfigLoader.getOverride(worldName).title, m); }
            else { getConfig().set("scoreboard.lines." + keys.get(idx), null); saveConfig(); reloadConfig(); loadSettings(); }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Line " + num + " removed.", SoundType.SUCCESS);
        } else if (action.equals("empty")) {
            // Emptying keeps the key with an empty string, so the slot stays on the board as a
            // blank line.
            if (isWorld) { LinkedHashMap<String,String> m = buildLineMap(keys, lines); m.put(keys.get(idx), ""); worldConfigLoader.saveWorldLines(worldName, worldConfigLoader.getOverride(worldName).title, m); }
            else { getConfig().set("scoreboard.lines." + keys.get(idx), ""); saveConfig(); reloadConfig(); loadSettings(); }
            refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Line " + num + " cleared.", SoundType.SUCCESS);
        }
    }

    private void handleSwapCommand(CommandSender sender, String[] args) {
        // Requires six words with 'with' in the fourth place; the numbers are the third and sixth
        // words.
        if (args.length < 6 || !args[3].equalsIgnoreCase("with")) {
            sendFeedback(sender, ChatColor.RED + "Usage: /dsb line swap <n> with <n>", SoundType.ERROR); return;
        }
        boolean isWorld = false; String worldName = null;
        List<String> lines, keys;
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName();
                lines = new ArrayList<>(ov.lines); keys = new ArrayList<>(ov.lineKeys);
            } else { lines = new ArrayList<>(cachedLines); keys = new ArrayList<>(cachedLineKeys); }
        } else { lines = new ArrayList<>(cachedLines); keys = new ArrayList<>(cachedLineKeys); }
        int first, second;
        try { first  = Integer.parseInt(args[2]); second = Integer.parseInt(args[5]); }
        catch (NumberFormatException e) { sendFeedback(sender, ChatColor.RED + "Not valid numbers.", SoundType.ERROR); return; }
        if (first < 1 || first > lines.size() || second < 1 || second > lines.size()) {
            sendFeedback(sender, ChatColor.RED + "Out of range.", SoundType.ERROR); return;
        }
        if (first == second) { sendFeedback(sender, ChatColor.RED + "Same line.", SoundType.ERROR); return; }
        // Only the texts are swapped; the keys stay where they are. A condition keyed to a
        // position's key therefore stays with that position, not with the text that moved.
        String tmp = lines.get(first-1); lines.set(first-1, lines.get(second-1)); lines.set(second-1, tmp);
        if (isWorld) worldConfigLoader.saveWorldLines(worldName, worldConfigLoader.getOverride(worldName).title, buildLineMap(keys, lines));
        else { for (int i = 0; i < keys.size(); i++) getConfig().set("scoreboard.lines." + keys.get(i), lines.get(i)); saveConfig(); reloadConfig(); loadSettings(); }
        refreshAllBoards(); sendFeedback(sender, ChatColor.GREEN + "Swapped line " + first + " with " + second + ".", SoundType.SUCCESS);
    }

    // KEYALL
    private void handleKeyallCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb keyall <time|duration>", SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("duration")) {
            if (args.length < 3) { sender.sendMessage(ChatColor.GRAY + "Current: " + formatTime(keyallDuration)); sendFeedback(sender, ChatColor.RED + "Usage: /dsb keyall duration <time>", SoundType.ERROR); return; }
            // The rest of the words are parsed together, so '1h 30m' and '1h30m' both give 5400.
            int s = parseTimeLong(joinArgs(args, 2));
            if (s < 1) { sendFeedback(sender, ChatColor.RED + "Not valid. Use: 30m, 2h, 1d, etc.", SoundType.ERROR); return; }
            keyallDuration = s; getConfig().set("keyall-duration", s); saveConfig();
            // Shortening the duration below the time left pulls the countdown down: duration 1800
            // with 3000 seconds left sets the countdown to 1800 and saves it.
            if (keyallCountdown > keyallDuration) { keyallCountdown = keyallDuration; saveKeyallCountdown(); }
            sendFeedback(sender, ChatColor.GREEN + "Duration set to " + formatTime(keyallDuration) + ".", SoundType.SUCCESS);
        } else if (action.equals("time")) {
            if (args.length < 3) return;
            String ta = args[2].toLowerCase();
            // A reset starts a full cycle and saves it straight away.
            if (ta.equals("reset")) { keyallCountdown = keyallDuration; saveKeyallCountdown(); sendFeedback(sender, ChatColor.GREEN + "Time reset.", SoundType.SUCCESS); }
            else if (ta.equals("set")) {
                if (args.length < 4) return;
                int s = parseTimeLong(joinArgs(args, 3));
                // Any value from 0 up to the duration is accepted. parseTimeLong gives -1 for bad
                // input, which is caught by the first test.
                if (s < 0) sendFeedback(sender, ChatColor.RED + "Not valid.", SoundType.ERROR);
                else if (s > keyallDuration) sendFeedback(sender, ChatColor.RED + "More than duration.", SoundType.ERROR);
                else { keyallCountdown = s; saveKeyallCountdown(); sendFeedback(sender, ChatColor.GREEN + "Time set to " + getKeyallFormatted() + ".", SoundType.SUCCESS); }
            }
        }
    }

    // WORLD
    private void handleWorldCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb world <enable|disable|list>", SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // Lists every loaded world. [custom] is checked before [disabled], so a world that is both
        // shows only [custom].
        if (action.equals("list")) {
            sender.sendMessage(colorizeStatic("&#007DFC&lWorlds:"));
            for (World lw : Bukkit.getWorlds()) {
                boolean ov = worldConfigLoader.getOverride(lw.getName()) != null;
                boolean dis = disabledWorlds.contains(lw.getName());
                String tag = ov ? colorizeStatic(" &#00FF00[custom]") : dis ? colorizeStatic(" &#FF0000[disabled]") : "";
                sender.sendMessage(colorizeStatic("&7- &f" + lw.getName()) + tag);
            }
            return;
        }
        if (args.length < 3) { sendFeedback(sender, ChatColor.RED + "Usage: /dsb world " + action + " <world>", SoundType.ERROR); return; }
        // The name is used as typed, so its case must match the loaded world's name, both for
        // lookup and in disabledWorlds.
        String wn = args[2];
        World world = Bukkit.getWorld(wn);
        if (action.equals("disable")) {
            if (world == null) { sendFeedback(sender, ChatColor.RED + "Not found.", SoundType.ERROR); return; }
            if (disabledWorlds.contains(wn)) { sendFeedback(sender, ChatColor.RED + "Already disabled.", SoundType.ERROR); return; }
            // The change is saved to config immediately, and then every board in that world is
            // removed.
            disabledWorlds.add(wn); saveDisabledWorlds();
            for (Player p : world.getPlayers()) removeBoard(p);
            sendFeedback(sender, ChatColor.GREEN + "Disabled in " + wn + ".", SoundType.SUCCESS);
        } else if (action.equals("enable")) {
            if (world == null) { sendFeedback(sender, ChatColor.RED + "Not found.", SoundType.ERROR); return; }
            if (!disabledWorlds.contains(wn)) { sendFeedback(sender, ChatColor.RED + "Already enabled.", SoundType.ERROR); return; }
            disabledWorlds.remove(wn); saveDisabledWorlds();
            // Re-enabling rebuilds the board, one tick later, only for players in that world who
            // are visible and permitted.
            for (Player p : world.getPlayers())
                if (!hiddenPlayers.contains(p.getUniqueId()) && canView(p))
                    scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
            sendFeedback(sender, ChatColor.GREEN + "Enabled in " + wn + ".", SoundType.SUCCESS);
        }
    }

    /**
     * Drops the task, board and cache at once; the switch back to the main scoreboard waits one
     * tick.
     */
    private void removeBoard(Player p) {
        cancelAndRemoveTask(p.getUniqueId());
        playerBoards.remove(p.getUniqueId());
        lineCache.remove(p.getUniqueId());
        scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
    }
    /**
     * Pairs keys and values by index up to the shorter list, keeping their order.
     */
    private LinkedHashMap<String, String> buildLineMap(List<String> keys, List<String> values) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keys.size() && i < values.size(); i++) m.put(keys.get(i), values.get(i));
        return m;
    }
    /**
     * Joins the arguments from index from onward with single spaces: ['line','add','&aHi','there']
     * from 2 gives '&aHi there'. A from past the end gives ''.
     */
    private String joinArgs(String[] args, int from) { StringBuilder sb = new StringBuilder(); for (int i = from; i < args.length; i++) { if (i > from) sb.append(' '); sb.append(args[i]); } return sb.toString(); }
    /**
     * Does nothing while the plugin is off. Otherwise each eligible player's cache is dropped and
     * the board rebuilt one tick later, so changed titles and line counts take effect.
     */
    private void refreshAllBoards() { if (!pluginEnabled) return; for (Player p : Bukkit.getOnlinePlayers()) if (!hiddenPlayers.contains(p.getUniqueId()) && !isWorldDisabled(p.getWorld()) && canView(p)) scheduleMain(() -> { lineCache.remove(p.getUniqueId()); buildBoard(p); schedulePlayerUpdater(p); }, 1L); }
    /**
     * Writes the set as a list into disabled-worlds and saves, in whatever order the set iterates.
     */
    private void saveDisabledWorlds() { getConfig().set("disabled-worlds", new ArrayList<>(disabledWorlds)); saveConfig(); }

    // GUI
    public void openMainGui(Player player) {
        // A 45-slot menu. The slot numbers used here are the ones onInventoryClick switches on, so
        // moving a button means changing both places.
        Inventory inv = Bukkit.createInventory(null, 45, GUI_MAIN);
        inv.setItem(10, makeItem(getMat("LIME_CONCRETE","EMERALD_BLOCK"), ChatColor.GREEN+""+ChatColor.BOLD+"RELOAD", ChatColor.WHITE+"Reload config"));
        inv.setItem(12, makeItem(getMat("YELLOW_CONCRETE","GOLD_BLOCK"), ChatColor.YELLOW+""+ChatColor.BOLD+"KEYALL", ChatColor.WHITE+"Keyall settings"));
        inv.setItem(14, makeItem(getMat("CYAN_CONCRETE","DIAMOND_BLOCK"), ChatColor.AQUA+""+ChatColor.BOLD+"WORLDS", ChatColor.WHITE+"Manage worlds"));
        inv.setItem(16, makeItem(getMat("RED_CONCRETE","REDSTONE_BLOCK"), ChatColor.RED+""+ChatColor.BOLD+"RESET", ChatColor.WHITE+"Reset to default"));
        inv.setItem(28, makeItem(Material.PAPER, ChatColor.WHITE+""+ChatColor.BOLD+"LINES", ChatColor.WHITE+"Edit lines"));
        inv.setItem(30, makeItem(getMat("LIGHT_BLUE_CONCRETE","LAPIS_BLOCK"), ChatColor.AQUA+""+ChatColor.BOLD+"TITLE", ChatColor.WHITE+"Edit title"));
        // Shows whole seconds by integer division, so 40 ticks shows as 2s.
        inv.setItem(32, makeItem(Material.CLOCK, ChatColor.GOLD+""+ChatColor.BOLD+"INTERVAL", ChatColor.WHITE+"Refresh rate", ChatColor.GRAY+"Current: "+(updateInterval/20)+"s"));
        inv.setItem(34, makeItem(getMat("PURPLE_CONCRETE","OBSIDIAN"), ChatColor.LIGHT_PURPLE+""+ChatColor.BOLD+"SETTINGS", ChatColor.WHITE+"Toggle settings"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    private void openKeyallGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_KEYALL);
        inv.setItem(10, makeItem(getMat("LIME_CONCRETE","EMERALD_BLOCK"), ChatColor.GREEN+""+ChatColor.BOLD+"SET TIME", ChatColor.WHITE+"Type time in chat"));
        inv.setItem(12, makeItem(getMat("ORANGE_CONCRETE","GOLD_BLOCK"), ChatColor.GOLD+""+ChatColor.BOLD+"DURATION", ChatColor.WHITE+"Set max duration", ChatColor.GRAY+"Current: "+formatTime(keyallDuration)));
        inv.setItem(14, makeItem(getMat("RED_CONCRETE","REDSTONE_BLOCK"), ChatColor.RED+""+ChatColor.BOLD+"RESET", ChatColor.WHITE+"Reset to "+formatTime(keyallDuration)));
        inv.setItem(16, makeItem(getMat("YELLOW_CONCRETE","GOLD_BLOCK"), ChatColor.YELLOW+""+ChatColor.BOLD+"EXECUTE", ChatColor.WHITE+"Keyall execute settings", keyallExecuteEnabled?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        // Every submenu puts BACK at slot 18, and the click handler returns from there to its
        // parent menu.
        inv.setItem(18, makeItem(getMat("RED_STAINED_GLASS_PANE","STAINED_GLASS_PANE"), ChatColor.RED+""+ChatColor.BOLD+"BACK"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    private void openKeyallExecGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_KEYALL_EXEC);
        // Each button's material and ON/OFF line reflect the current field, so reopening the menu
        // after a toggle shows the new state.
        inv.setItem(10, makeItem(keyallExecuteEnabled?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Enabled", keyallExecuteEnabled?ChatColor.GREEN+"ON":ChatColor.RED+"OFF", ChatColor.GRAY+"Click to toggle"));
        inv.setItem(12, makeItem(keyallNotifyActionbar?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Actionbar", keyallNotifyActionbar?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(14, makeItem(keyallNotifyTitle?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Title", keyallNotifyTitle?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(16, makeItem(keyallNotifySound?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Sound", keyallNotifySound?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(18, makeItem(getMat("RED_STAINED_GLASS_PANE","STAINED_GLASS_PANE"), ChatColor.RED+""+ChatColor.BOLD+"BACK"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    private void openWorldsGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_WORLDS);
        inv.setItem(12, makeItem(getMat("LIME_CONCRETE","EMERALD_BLOCK"), ChatColor.GREEN+""+ChatColor.BOLD+"ENABLE", ChatColor.WHITE+"Type world name"));
        inv.setItem(14, makeItem(getMat("RED_CONCRETE","REDSTONE_BLOCK"), ChatColor.RED+""+ChatColor.BOLD+"DISABLE", ChatColor.WHITE+"Type world name"));
        inv.setItem(18, makeItem(getMat("RED_STAINED_GLASS_PANE","STAINED_GLASS_PANE"), ChatColor.RED+""+ChatColor.BOLD+"BACK"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    private void openLinesGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_LINES);
        inv.setItem(10, makeItem(Material.WRITABLE_BOOK, ChatColor.GREEN+""+ChatColor.BOLD+"ADD", ChatColor.WHITE+"Type text in chat"));
        inv.setItem(12, makeItem(Material.BOOK, ChatColor.YELLOW+""+ChatColor.BOLD+"EDIT", ChatColor.WHITE+"Type line number"));
        inv.setItem(14, makeItem(getMat("RED_CONCRETE","REDSTONE_BLOCK"), ChatColor.RED+""+ChatColor.BOLD+"DELETE", ChatColor.WHITE+"Type line number"));
        inv.setItem(16, makeItem(getMat("GRAY_CONCRETE","STONE"), ChatColor.GRAY+""+ChatColor.BOLD+"CLEAR", ChatColor.WHITE+"Type line number"));
        inv.setItem(22, makeItem(getMat("ORANGE_CONCRETE","GOLD_BLOCK"), ChatColor.GOLD+""+ChatColor.BOLD+"RESET ALL"));
        inv.setItem(18, makeItem(getMat("RED_STAINED_GLASS_PANE","STAINED_GLASS_PANE"), ChatColor.RED+""+ChatColor.BOLD+"BACK"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    private void openSettingsGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, GUI_SETTINGS);
        // The settings menu reads the toggle switches from the config each time it opens, not from
        // cached fields.
        boolean tog = getConfig().getBoolean("toggle.command-enabled", false);
        boolean def = getConfig().getBoolean("toggle.default-on", true);
        inv.setItem(10, makeItem(tog?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Toggle Command", tog?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(12, makeItem(def?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Default On", def?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(14, makeItem(pluginEnabled?getMat("LIME_DYE","INK_SACK"):getMat("GRAY_DYE","INK_SACK"), ChatColor.WHITE+""+ChatColor.BOLD+"Plugin On/Off", pluginEnabled?ChatColor.GREEN+"ON":ChatColor.RED+"OFF"));
        inv.setItem(18, makeItem(getMat("RED_STAINED_GLASS_PANE","STAINED_GLASS_PANE"), ChatColor.RED+""+ChatColor.BOLD+"BACK"));
        player.openInventory(inv); playSound(player, "UI_BUTTON_CLICK");
    }

    /**
     * Tries the material name from newer versions, then the legacy one, then stone, so every menu
     * opens whichever names the server knows.
     */
    private Material getMat(String primary, String fallback) { try { return Material.valueOf(primary); } catch (Exception ignored) {} try { return Material.valueOf(fallback); } catch (Exception ignored) {} return Material.STONE; }
    /**
     * An item without meta comes back unnamed. Lore is set only when lines are given.
     */
    private ItemStack makeItem(Material mat, String name, String... lore) { ItemStack item = new ItemStack(mat); ItemMeta meta = item.getItemMeta(); if (meta == null) return item; meta.setDisplayName(name); if (lore.length > 0) meta.setLore(new ArrayList<>(Arrays.asList(lore))); item.setItemMeta(meta); return item; }

    /**
     * If the direct call throws anything, including a linkage error, getTitle is looked up
     * reflectively on the view's class. If both fail the title is '', which matches no menu, so
     * the click is ignored.
     */
    private String getGuiTitle(InventoryClickEvent e) {
        try { return e.getView().getTitle(); } catch (Throwable ignored) {}
        try {
            Method m = e.getView().getClass().getMethod("getTitle");
            return (String) m.invoke(e.getView());
        } catch (Exception ignored) {}
        return "";
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        String title = getGuiTitle(e);
        if (!title.equals(GUI_MAIN) && !title.equals(GUI_KEYALL) && !title.equals(GUI_WORLDS)
                && !title.equals(GUI_LINES) && !title.equals(GUI_SETTINGS) && !title.equals(GUI_KEYALL_EXEC)) return;
        // A title alone does not make a plugin GUI: another container can carry the same name, so
        // only an admin's clicks act, as only an admin can open the GUI with /dsb gui.
        if (!player.hasPermission(PERM_ADMIN)) return;
        // Cancelling stops items being taken from or placed into the menu. It happens before the
        // slot checks, so even clicks in the player's own inventory are blocked while a menu is
        // open.
        e.setCancelled(true);
        // Only clicks in the menu itself act; the slot numbers of the player's own inventory
        // would otherwise match menu buttons.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
        // The stamp is updated only for clicks that are handled: a click at 1000 ms is handled,
        // one at 1200 ms is dropped, and one at 1300 ms is handled.
        long now = System.currentTimeMillis(); Long last = guiCooldown.get(player.getUniqueId());
        if (last != null && now - last < 250) return;
        guiCooldown.put(player.getUniqueId(), now);
        int slot = e.getSlot(); playSound(player, "UI_BUTTON_CLICK");
        if (title.equals(GUI_MAIN)) {
            // Reload, reset and line reset go through MainCommand, which owns those actions.
            // Chat-prompt buttons close the menu, store the action in pendingChat and tell the
            // player what to type. Submenus open one tick later.
            if      (slot == 10) mainCommand.doReload(player);
            else if (slot == 12) scheduleMain(() -> openKeyallGui(player), 1L);
            else if (slot == 14) scheduleMain(() -> openWorldsGui(player), 1L);
            else if (slot == 16) mainCommand.doReset(player);
            else if (slot == 28) scheduleMain(() -> openLinesGui(player), 1L);
            else if (slot == 30) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "title_edit"); sendFeedback(player, ChatColor.GRAY+"Type the new title.", SoundType.NOTE); }
            else if (slot == 32) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "interval_change"); sendFeedback(player, ChatColor.GRAY+"Type seconds (1-60).", SoundType.NOTE); }
            else if (slot == 34) scheduleMain(() -> openSettingsGui(player), 1L);
        } else if (title.equals(GUI_KEYALL)) {
            // The reset button sets the countdown to the duration and saves it through
            // CountdownManager.
            if      (slot == 10) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "keyall_change"); sendFeedback(player, ChatColor.GRAY+"Type the new time.", SoundType.NOTE); }
            else if (slot == 12) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "keyall_duration"); sendFeedback(player, ChatColor.GRAY+"Type duration (e.g. 2h, 3d).", SoundType.NOTE); }
            else if (slot == 14) { keyallCountdown = keyallDuration; countdownManager.saveKeyallCountdown(); sendFeedback(player, ChatColor.GREEN+"Time reset.", SoundType.SUCCESS); }
            else if (slot == 16) scheduleMain(() -> openKeyallExecGui(player), 1L);
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        } else if (title.equals(GUI_KEYALL_EXEC)) {
            // Each toggle flips its field, writes the config key, saves, and reopens the menu a
            // tick later to show the new state.
            if      (slot == 10) { keyallExecuteEnabled=!keyallExecuteEnabled; getConfig().set("keyall-execute.enabled",keyallExecuteEnabled); saveConfig(); sendFeedback(player,ChatColor.GREEN+"Execute "+(keyallExecuteEnabled?"on":"off")+".",SoundType.SUCCESS); scheduleMain(()->openKeyallExecGui(player),1L); }
            else if (slot == 12) { keyallNotifyActionbar=!keyallNotifyActionbar; getConfig().set("keyall-execute.notify.actionbar-enabled",keyallNotifyActionbar); saveConfig(); scheduleMain(()->openKeyallExecGui(player),1L); }
            else if (slot == 14) { keyallNotifyTitle=!keyallNotifyTitle; getConfig().set("keyall-execute.notify.title-enabled",keyallNotifyTitle); saveConfig(); scheduleMain(()->openKeyallExecGui(player),1L); }
            else if (slot == 16) { keyallNotifySound=!keyallNotifySound; getConfig().set("keyall-execute.notify.sound-enabled",keyallNotifySound); saveConfig(); scheduleMain(()->openKeyallExecGui(player),1L); }
            else if (slot == 18) scheduleMain(() -> openKeyallGui(player), 1L);
        } else if (title.equals(GUI_WORLDS)) {
            if      (slot == 12) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "world_enable"); sendFeedback(player, ChatColor.GRAY+"Type world name.", SoundType.NOTE); }
            else if (slot == 14) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "world_disable"); sendFeedback(player, ChatColor.GRAY+"Type world name.", SoundType.NOTE); }
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        } else if (title.equals(GUI_LINES)) {
            // Edit first asks for a line number. The number answer then sends a clickable command
            // holding the line's current text, rather than asking for text directly.
            if      (slot == 10) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "line_add"); sendFeedback(player, ChatColor.GRAY+"Type line text.", SoundType.NOTE); }
            else if (slot == 12) { player.closeInventory(); guiLineEdit(player); }
            else if (slot == 14) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "line_delete_num"); sendFeedback(player, ChatColor.GRAY+"Type line number.", SoundType.NOTE); }
            else if (slot == 16) { player.closeInventory(); pendingChat.put(player.getUniqueId(), "line_empty_num"); sendFeedback(player, ChatColor.GRAY+"Type line number.", SoundType.NOTE); }
            else if (slot == 22) mainCommand.handle(player, new String[]{"line","reset"});
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        } else if (title.equals(GUI_SETTINGS)) {
            // The first two buttons flip config switches. The plugin switch removes every online
            // board when turned off; when turned on it schedules a board and updater for each
            // player who passes the same visibility, world and permission checks as onEnable.
            if      (slot == 10) { boolean c=getConfig().getBoolean("toggle.command-enabled",false); getConfig().set("toggle.command-enabled",!c); saveConfig(); scheduleMain(()->openSettingsGui(player),1L); }
            else if (slot == 12) { boolean c=getConfig().getBoolean("toggle.default-on",true); getConfig().set("toggle.default-on",!c); saveConfig(); scheduleMain(()->openSettingsGui(player),1L); }
            else if (slot == 14) { pluginEnabled=!pluginEnabled; getConfig().set("enabled",pluginEnabled); saveConfig(); if (!pluginEnabled) for(Player p:Bukkit.getOnlinePlayers()) scoreboardManager.removeBoard(p); else for(Player p:Bukkit.getOnlinePlayers()) if (!hiddenPlayers.contains(p.getUniqueId())&&!settingsManager.isWorldDisabled(p.getWorld())&&!autoWorldManager.isAutoDisabled(p.getWorld())&&settingsManager.canView(p)) scheduleMain(()->{scoreboardManager.buildBoard(p);schedulePlayerUpdater(p);},1L); scheduleMain(()->openSettingsGui(player),1L); }
            else if (slot == 18) scheduleMain(() -> openMainGui(player), 1L);
        }
    }

    /**
     * Stores the number prompt for a line edit; handleChatInput's line_edit_num case answers it.
     */
    private void guiLineEdit(Player player) { pendingChat.put(player.getUniqueId(), "line_edit_num"); sendFeedback(player, ChatColor.GRAY+"Type line number.", SoundType.NOTE); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        // remove both reads and clears the prompt, so only the very next message answers it. A
        // player with no prompt chats normally.
        String action = pendingChat.remove(player.getUniqueId());
        if (action == null) return;
        // LOWEST priority cancels the message early, so a prompt answer is never broadcast.
        e.setCancelled(true);
        String input = e.getMessage().trim();
        // The chat event arrives off the main thread, so the answer is handled one tick later on
        // the main thread.
        scheduleMain(() -> handleChatInput(player, action, input), 1L);
    }

    private void handleChatInput(Player player, String action, String input) {
        switch (action) {
            // Keyall time follows the same rules as the command: it must be between 0 and the
            // duration. The keyall menu then reopens after two ticks.
            case "keyall_change":   { int s=parseTimeLong(input); if(s<0) sendFeedback(player,ChatColor.RED+"Not valid.",SoundType.ERROR); else if(s>keyallDuration) sendFeedback(player,ChatColor.RED+"More than duration.",SoundType.ERROR); else{keyallCountdown=s;countdownManager.saveKeyallCountdown();sendFeedback(player,ChatColor.GREEN+"Time set to "+getKeyallFormatted()+".",SoundType.SUCCESS);} scheduleMain(()->openKeyallGui(player),2L); break; }
            case "keyall_duration": { int s=parseTimeLong(input); if(s<1) sendFeedback(player,ChatColor.RED+"Not valid.",SoundType.ERROR); else{keyallDuration=s;getConfig().set("keyall-duration",s);saveConfig();if(keyallCountdown>keyallDuration){keyallCountdown=keyallDuration;countdownManager.saveKeyallCountdown();}sendFeedback(player,ChatColor.GREEN+"Duration set to "+formatTime(keyallDuration)+".",SoundType.SUCCESS);} scheduleMain(()->openKeyallGui(player),2L); break; }
            // World, line add, delete and empty answers are passed to MainCommand as if typed.
            // Their menus reopen after two ticks, after the command's own one-tick work.
            case "world_enable":    mainCommand.handle(player,new String[]{"world","enable",input}); scheduleMain(()->openWorldsGui(player),2L); break;
            case "world_disable":   mainCommand.handle(player,new String[]{"world","disable",input}); scheduleMain(()->openWorldsGui(player),2L); break;
            // Title and interval answers do not reopen a menu.
            case "title_edit":      mainCommand.handle(player,new String[]{"title","edit",input}); break;
            case "interval_change": mainCommand.handle(player,new String[]{"interval",input}); break;
            case "line_add":        mainCommand.handle(player,new String[]{"line","add",input}); scheduleMain(()->openLinesGui(player),2L); break;
            // A valid number sends a clickable 'line edit' command filled with that line's current
            // text. An invalid or out-of-range number gives an error and reopens the lines menu.
            case "line_edit_num":   { try { int num=Integer.parseInt(input); List<String> lines=getContextLines(player); if(num<1||num>lines.size()){sendFeedback(player,ChatColor.RED+"Line doesn't exist.",SoundType.ERROR);scheduleMain(()->openLinesGui(player),2L);return;} suggestCommand(player,"/donutscoreboard line edit "+num+" "+lines.get(num-1)); } catch (NumberFormatException ex){sendFeedback(player,ChatColor.RED+"Not a number.",SoundType.ERROR);scheduleMain(()->openLinesGui(player),2L);} break; }
            case "line_delete_num": mainCommand.handle(player,new String[]{"line","delete",input}); scheduleMain(()->openLinesGui(player),2L); break;
            case "line_empty_num":  mainCommand.handle(player,new String[]{"line","empty",input}); scheduleMain(()->openLinesGui(player),2L); break;
        }
    }

    /**
     * SUGGEST_COMMAND puts the text into the player's chat box without running it.
     */
    private void suggestCommand(Player player, String command) {
        TextComponent msg = new TextComponent(colorizeStatic("&#00FF00&l\u00bb &fClick here to edit"));
        msg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
        player.spigot().sendMessage(msg);
    }

    /**
     * Same source choice as the board uses: the player's world override if there is one, otherwise
     * the config lines.
     */
    private List<String> getContextLines(Player player) {
        WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(player.getWorld().getName());
        return ov != null ? ov.lines : cachedLines;
    }

    // LISTENER
    // LOWEST, so a first-time player is hidden before PlayerJoinListener decides on a board.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // While the plugin is off, joining players are not recorded as known, so default-on still
        // applies on their first join after it is turned back on.
        if (!pluginEnabled) return;
        UUID id = p.getUniqueId();
        // Only the first join of a UUID reaches the default-on check. With default-on set to
        // false, such a player starts hidden.
        if (!knownPlayers.contains(id)) {
            knownPlayers.add(id);
            if (!getConfig().getBoolean("toggle.default-on", true)) hiddenPlayers.add(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears per-player runtime state and API overrides on quit. hiddenPlayers and
        // knownPlayers are kept, because they persist across sessions.
        UUID id = e.getPlayer().getUniqueId();
        cancelAndRemoveTask(id);
        playerBoards.remove(id); lineCache.remove(id); pendingChat.remove(id);
        guiCooldown.remove(id); buildingBoard.remove(id);
        playerLineOverrides.remove(id); playerTitleOverrides.remove(id);
    }

    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!pluginEnabled) return;
        UUID id = p.getUniqueId();
        // The old board, updater and cache are dropped first. The new world then decides between
        // the main scoreboard and a fresh build one tick later.
        cancelAndRemoveTask(id); playerBoards.remove(id); lineCache.remove(id);
        if (isWorldDisabled(p.getWorld())) {
            scheduleMain(() -> { try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); } catch (Exception ignored) {} }, 1L);
        } else if (!hiddenPlayers.contains(id) && canView(p))
            scheduleMain(() -> { buildBoard(p); schedulePlayerUpdater(p); }, 1L);
    }

    // BOARD BUILDER
    private String resolveTitle(Player player) {
        // Precedence runs player override, world override, global override, world file title,
        // config title. Each result passes through the animation resolver and colour translation,
        // with 'DonutSMP' used when the config has no title.
        UUID id = player.getUniqueId();
        String playerOverride = playerTitleOverrides.get(id);
        if (playerOverride != null) return colorize(animationManager.resolve(playerOverride));
        String worldName = player.getWorld().getName();
        String worldOverride = worldTitleOverrides.get(worldName);
        if (worldOverride != null) return colorize(animationManager.resolve(worldOverride));
        if (globalTitleOverride != null) return colorize(animationManager.resolve(globalTitleOverride));
        WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(worldName);
        String raw = ov != null ? ov.title : getConfig().getString("scoreboard.title", "DonutSMP");
        return colorize(animationManager.resolve(raw));
    }

    /**
     * A world override supplies lines, keys and conditions together, so all three stay in step for
     * a player in that world.
     */
    private List<String>             resolveLines(Player p) { WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(p.getWorld().getName()); return ov != null ? ov.lines : cachedLines; }
    private List<String>             resolveLineKeys(Player p) { WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(p.getWorld().getName()); return ov != null ? ov.lineKeys : cachedLineKeys; }
    private Map<String, String>      resolveConditions(Player p) { WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(p.getWorld().getName()); return ov != null ? ov.conditions : cachedConditions; }

    /**
     * Keeps line i when its key has no condition, has an empty one, or has one that evaluates
     * true. With no conditions at all the list is returned unchanged. Otherwise only indexes
     * present in both lists are checked.
     */
    private List<String> filterConditionalLines(Player player, List<String> lines, List<String> keys) {
        Map<String, String> conds = resolveConditions(player);
        if (conds.isEmpty()) return lines;
        List<String> filtered = new ArrayList<>();
        for (int i = 0; i < lines.size() && i < keys.size(); i++) {
            String cond = conds.get(keys.get(i));
            if (cond == null || cond.isEmpty() || evaluateCondition(player, cond)) filtered.add(lines.get(i));
        }
        return filtered;
    }

    private List<String> applyLineOverrides(Player player, List<String> lines) {
        String worldName = player.getWorld().getName();
        List<String> result = new ArrayList<>(lines);
        ConcurrentHashMap<Integer, String> gOverrides = globalLineOverrides;
        if (!gOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> entry : gOverrides.entrySet()){
                int idx = entry.getKey();
                if (idx >= 0 && idx < result.size()) result.set(idx, entry.getValue());
            }
        }
        ConcurrentHashMap<Integer, String> wOverrides = worldLineOverrides.get(worldName);
        if (wOverrides != null && !wOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> entry : wOverrides.entrySet()){
                int idx = entry.getKey();
                if (idx >= 0 && idx < result.size()) result.set(idx, entry.getValue());
            }
        }
        ConcurrentHashMap<Integer, String> pOverrides = playerLineOverrides.get(player.getUniqueId());
        if (pOverrides != null && !pOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> entry : pOverrides.entrySet()){
                int idx = entry.getKey();
                if (idx >= 0 && idx < result.size()) result.set(idx, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Tokens are resolved before matching. Text without an operator counts as true. Two numbers
     * compare numerically. Otherwise only '==' and '!=' compare as text, and the other operators
     * give true: '%kills% >= 10' with 12 kills becomes '12 >= 10', true, while 'abc > b' gives
     * true.
     */
    private boolean evaluateCondition(Player player, String condition) {
        String resolved = applyTokens(player, condition);
        Matcher m = CONDITION_PATTERN.matcher(resolved.trim());
        if (!m.matches()) return true;
        String l = m.group(1).trim(); String op = m.group(2).trim(); String r = m.group(3).trim();
        try {
            double ld = Double.parseDouble(l), rd = Double.parseDouble(r);
            switch (op) {
                case ">":  return ld >  rd;
                case "<":  return ld <  rd;
                case ">=": return ld >= rd;
                case "<=": return ld <= rd;
                case "==": return ld == rd;
                case "!=": return ld != rd;
            }
        } catch (NumberFormatException ex) {
            if (op.equals("==")) return l.equals(r);
            if (op.equals("!=")) return !l.equals(r);
        }
        return true;
    }

    private void buildBoard(Player player) {
        UUID id = player.getUniqueId();
        // add returns false when a build for this player is already running, so the refreshBoard
        // call at the end of a build cannot start a second one.
        if (!buildingBoard.add(id)) return;
        try {
            // Each build starts from a new scoreboard, so no teams or scores carry over from the
            // old one.
            Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
            String title = resolveTitle(player);
            // The objective is named 'donut', which is the name refreshBoard looks it up by.
            Objective obj = board.registerNewObjective("donut", Criteria.DUMMY, title);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);

            // Hide score numbers with the detected strategy
            applyBlankFormat(obj);

            List<String> lines = applyLineOverrides(player, filterConditionalLines(player, resolveLines(player), resolveLineKeys(player)));
            // At most 15 lines show, one per slot entry; any extra lines are dropped.
            int count = Math.min(lines.size(), SLOT_ENTRIES.length);
            for (int i = 0; i < count; i++) {
                Team team = board.registerNewTeam("l" + i);
                team.addEntry(SLOT_ENTRIES[i]);
                Score score = obj.getScore(SLOT_ENTRIES[i]);
                score.setScore(count - i);
                // Also patch the individual score (Paper API strategy only)
                applyBlankFormatToScore(score);
            }
            // A fresh array of nulls sized to the slot count. No rendered string equals null, so
            // the refresh below writes every line once.
            lineCache.put(id, new String[count]);
            playerBoards.put(id, board);
            // The board is stored and shown before the first refresh, so refreshBoard finds it in
            // playerBoards.
            player.setScoreboard(board);
            refreshBoard(player);
        } catch (Exception ex) {
            // A failed build is logged, and the finally block still releases the guard so a later
            // build can run.
            getLogger().warning("Board failed for " + player.getName() + ": " + ex.getMessage());
        } finally { buildingBoard.remove(id); }
    }

    private void refreshBoard(Player player) {
        UUID id = player.getUniqueId();
        Scoreboard board = playerBoards.get(id);
        // Returns quietly when the player has no board, for example after hiding or a world
        // change.
        if (board == null) return;
        Objective obj = board.getObjective("donut");
        if (obj == null) return;

        // The title is set only when it differs from the current display name. If reading the name
        // throws, the title is compared against '' instead.
        String newTitle = resolveTitle(player);
        try {
            String current;
            try {
                current = obj.getDisplayName();
            } catch (Throwable t) {
                current = "";
            }
            if (!newTitle.equals(current)) {
                try {
                    obj.setDisplayName(newTitle);
                } catch (Throwable ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        List<String> lines    = applyLineOverrides(player, filterConditionalLines(player, resolveLines(player), resolveLineKeys(player)));
        int count = Math.min(lines.size(), SLOT_ENTRIES.length);

        // Line count changed: rebuild the whole board
        String[] cache = lineCache.get(id);
        // A different line count, for example a condition turning false so 5 lines become 4,
        // rebuilds the whole board instead of patching teams.
        if (cache == null || cache.length != count) {
            buildBoard(player);
            return;
        }

        for (int i = 0; i < count; i++) {
            Team team = board.getTeam("l" + i);
            if (team == null) continue;

            // Tokens and placeholders are resolved first, then '&' and hex codes are translated,
            // so the cache holds the final text shown.
            String resolved = applyTokens(player, lines.get(i));
            String rendered = colorize(resolved);

            // Unchanged lines are skipped, so only changed team prefixes are sent to the client.
            if (rendered.equals(cache[i])) continue;
            cache[i] = rendered;

            // Up to 64 characters fit in the prefix alone. Longer text is cut at a colour-safe
            // point, and up to 64 more characters go into the suffix; anything beyond that is
            // dropped. For 100 plain characters the cut is at 64, giving a 64-character prefix and
            // a 36-character suffix.
            if (rendered.length() <= 64) {
                team.setPrefix(rendered);
                team.setSuffix("");
            } else {
                int cut = safeCut(rendered, 64);
                team.setPrefix(rendered.substring(0, cut));
                team.setSuffix(rendered.substring(cut, Math.min(rendered.length(), cut + 64)));
            }
        }
    }

    // Finds a cut position that does not split a colour code or a hex colour sequence
    private int safeCut(String text, int limit) {
        // Starts at the limit, or at the text length if shorter, and moves left while the
        // character just before the cut is a section sign, so no code letter is separated from its
        // sign.
        int pos = Math.min(limit, text.length());

        while (pos > 0 && text.charAt(pos - 1) == '\u00A7') {
            pos--;
        }

        // Then it looks back up to 13 characters for the start of a '§x' hex sequence, which is 14
        // characters long. If the cut falls inside it, the cut moves to its start: with a sequence
        // at 55 and a cut at 64, 64 < 69, so the cut becomes 55.
        for (int b = 1; b <= 13 && b <= pos; b++) {
            int s = pos - b;
            if (text.charAt(s) == '\u00A7' && s + 1 < text.length() && text.charAt(s + 1) == 'x') {
                if (pos < s + 14) pos = s;
                break;
            }
        }
        return Math.max(pos, 0);
    }

    /**
     * Animation frames are resolved first, then the built-in tokens, then PlaceholderAPI when it
     * is hooked. A failure inside PlaceholderAPI keeps the text as it was before that step.
     */
    private String applyTokens(Player player, String line) {
        String r = animationManager.resolve(line);
        r = r.replace("%kills%",    String.valueOf(safeStat(player, Statistic.PLAYER_KILLS)))
             .replace("%deaths%",   String.valueOf(safeStat(player, Statistic.DEATHS)))
             .replace("%ping%",     String.valueOf(player.getPing()))
             .replace("%playtime%", formatPlaytime(safeStat(player, Statistic.PLAY_ONE_MINUTE)))
             .replace("%keyall%",   getKeyallFormatted());
        if (papiEnabled) { try { r = PlaceholderAPI.setPlaceholders(player, r); } catch (Exception ignored) {} }
        return r;
    }

    /**
     * A statistic that throws reads as 0, so a line still renders.
     */
    private int safeStat(Player p, Statistic s) { try { return p.getStatistic(s); } catch (Exception e) { return 0; } }
    /**
     * The value is read as ticks and divided by 20, and only the two largest units are shown:
     * 90000 ticks is 4500 s, which shows as '1h 15m'; anything under an hour shows minutes only.
     */
    private String formatPlaytime(int ticks) { int t=ticks/20,d=t/86400,h=(t%86400)/3600,m=(t%3600)/60; if(d>0)return d+"d "+h+"h"; if(h>0)return h+"h "+m+"m"; return m+"m"; }
    private String colorize(String input) { return colorizeStatic(input); }

    /**
     * null gives ''. Hex codes are expanded before '&' codes are translated, so a hex digit is
     * never taken for a separate '&' code.
     */
    public static String colorizeStatic(String input) {
        if (input == null) return "";
        Matcher m = HEX_PATTERN.matcher(input); StringBuffer sb = new StringBuffer();
        // "&#RRGGBB" becomes "§x" followed by "§" and each digit, for example "&#00FF00" becomes
        // "§x§0§0§F§F§0§0". After that, "&" codes are translated.
        while (m.find()) { StringBuilder c = new StringBuilder("§x"); for (char ch : m.group(1).toCharArray()) c.append('§').append(ch); m.appendReplacement(sb, Matcher.quoteReplacement(c.toString())); }
        m.appendTail(sb); return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /**
     * Picks the sound that sendFeedback plays after its message.
     */
    public enum SoundType { SUCCESS, ERROR, NOTE }

    /**
     * Every sender gets the chat line. Players also get the same text on the action bar and a
     * sound one tick later.
     */
    public void sendFeedback(CommandSender sender, String msg, SoundType type) {
        sender.sendMessage(msg);
        if (!(sender instanceof Player)) return;
        Player p = (Player) sender;
        sendActionBar(p, msg);
        scheduleMain(() -> {
            switch (type) {
                case SUCCESS: playSound(p, "ENTITY_EXPERIENCE_ORB_PICKUP"); break;
                case ERROR:   playSound(p, "ENTITY_VILLAGER_NO"); break;
                case NOTE:    playSound(p, "BLOCK_NOTE_BLOCK_HAT"); break;
            }
        }, 1L);
    }

    /**
     * When the name is unknown to this server, a related sound is tried by keyword; if the
     * fallback fails too, nothing plays.
     */
    public void playSound(Player p, String name) {
        try { p.playSound(p.getLocation(), Sound.valueOf(name), 1f, 1f); }
        catch (Exception e) {
            String fb = name;
            if (name.contains("UI_BUTTON")) fb = "BLOCK_STONE_BUTTON_CLICK_ON";
            else if (name.contains("EXPERIENCE_ORB")) fb = "ENTITY_PLAYER_LEVELUP";
            else if (name.contains("VILLAGER_NO")) fb = "ENTITY_VILLAGER_HURT";
            else if (name.contains("NOTE_BLOCK")) fb = "BLOCK_NOTE_BLOCK_PLING";
            try { p.playSound(p.getLocation(), Sound.valueOf(fb), 1f, 1f); } catch (Exception ignored) {}
        }
    }

    /**
     * Paper's sendActionBar is tried first. On any Throwable, such as the method being absent, the
     * BungeeCord chat API is reached through reflection; if that also fails, the message is
     * dropped.
     */
    public void sendActionBar(Player p, String msg) {
        try { p.sendActionBar(msg); }
        catch (Throwable e) {
            try {
                Class<?> tc=Class.forName("net.md_5.bungee.api.ChatMessageType");
                Class<?> cc=Class.forName("net.md_5.bungee.api.chat.TextComponent");
                Class<?> bc=Class.forName("net.md_5.bungee.api.chat.BaseComponent");
                Object ab=tc.getField("ACTION_BAR").get(null);
                Object comp=cc.getConstructor(String.class).newInstance(msg);
                Object sp=p.getClass().getMethod("spigot").invoke(p);
                sp.getClass().getMethod("sendMessage",tc,bc).invoke(sp,ab,comp);
            } catch (Exception ignored) {}
        }
    }

    /**
     * null title or subtitle become '', and any exception from the server is swallowed.
     */
    public void sendTitle(Player p, String title, String sub, int fi, int st, int fo) { try { p.sendTitle(title!=null?title:"",sub!=null?sub:"",fi,st,fo); } catch (Exception ignored) {} }
    private void sendInfo(CommandSender sender) {
        String v = getDescription().getVersion();
        sender.sendMessage(" ");
        sender.sendMessage(colorizeStatic("&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &8| &7v"+v+" &8| &#ECB172ExampleDev"));
        sender.sendMessage(colorizeStatic("&7Running on: &f"+serverVersion));
        sender.sendMessage(" ");
        // The toggle lines are listed only while the toggle command is switched on, and they use
        // the configured alias and words.
        if (getConfig().getBoolean("toggle.command-enabled",false)) { sender.sendMessage(colorizeStatic("&7/"+commandAlias+" "+toggleArgEnable+" &8- &7Show scoreboard")); sender.sendMessage(colorizeStatic("&7/"+commandAlias+" "+toggleArgDisable+" &8- &7Hide scoreboard")); }
        // The admin commands are listed only for senders with the admin permission.
        if (sender.hasPermission(PERM_ADMIN)) {
            sender.sendMessage(colorizeStatic("&7/dsb reload &8- &7Reload config"));
            sender.sendMessage(colorizeStatic("&7/dsb reset &8- &7Reset config"));
            sender.sendMessage(colorizeStatic("&7/dsb gui &8- &7Open GUI"));
            sender.sendMessage(colorizeStatic("&7/dsb interval &f<seconds> &8- &7Refresh rate"));
            sender.sendMessage(colorizeStatic("&7/dsb title edit &f[text] &8- &7Edit title"));
            sender.sendMessage(colorizeStatic("&7/dsb title reset &8- &7Reset title"));
            sender.sendMessage(colorizeStatic("&7/dsb line add &f[text] &8- &7Add line"));
            sender.sendMessage(colorizeStatic("&7/dsb line edit &f<n> [text] &8- &7Edit line"));
            sender.sendMessage(colorizeStatic("&7/dsb line delete &f<n> &8- &7Remove line"));
            sender.sendMessage(colorizeStatic("&7/dsb line empty &f<n> &8- &7Clear line"));
            sender.sendMessage(colorizeStatic("&7/dsb line reset &8- &7Reset all lines"));
            sender.sendMessage(colorizeStatic("&7/dsb line swap &f<n> &7with &f<n> &8- &7Swap lines"));
            sender.sendMessage(colorizeStatic("&7/dsb keyall time set &f<time> &8- &7Set time"));
            sender.sendMessage(colorizeStatic("&7/dsb keyall time reset &8- &7Reset time"));
            sender.sendMessage(colorizeStatic("&7/dsb keyall duration &f<time> &8- &7Set duration"));
            sender.sendMessage(colorizeStatic("&7/dsb world list &8- &7List worlds"));
            sender.sendMessage(colorizeStatic("&7/dsb world disable &f<world> &8- &7Disable"));
            sender.sendMessage(colorizeStatic("&7/dsb world enable &f<world> &8- &7Enable"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(colorizeStatic("&#ECB172modrinth.com/plugin/donutscoreboard"));
        sender.sendMessage(" ");
    }

    // TASK HELPERS
    public void scheduleMain(Runnable task, long delay) { Bukkit.getScheduler().runTaskLater(this, task, delay); }
    /**
     * remove and cancel run together, so the map never holds a cancelled task.
     */
    public void cancelAndRemoveTask(UUID id) { BukkitTask t=playerTasks.remove(id); if(t!=null)t.cancel(); }
    /**
     * The first delay and the period both use updateInterval as it is at scheduling time. The task
     * cancels itself once the player is offline, and it refreshes only while a board exists.
     */
    public void schedulePlayerUpdater(Player player) {
        UUID id = player.getUniqueId(); cancelAndRemoveTask(id);
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline()) { cancelAndRemoveTask(id); return; }
            if (playerBoards.containsKey(id)) scoreboardManager.refreshBoard(player);
        }, updateInterval, updateInterval);
        playerTasks.put(id, t);
    }
    private void startCountdown() {
        // The countdown runs on a main-thread timer once a second, so no command or menu that sets
        // it meanwhile is overwritten, and its saves never run at once. Reaching zero resets it to
        // the duration, saves it, and sends onKeyallZero on, because it dispatches commands and
        // touches players.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // At 1 the countdown drops to 0, is reset at once to the duration and saved, and the
            // zero handler runs on the next tick. A countdown already at 0 is reset without
            // firing.
            if (keyallCountdown > 0) { keyallCountdown--; if (keyallCountdown == 0) { keyallCountdown=keyallDuration; saveKeyallCountdown(); scheduleMain(this::onKeyallZero, 1L); } }
            else keyallCountdown = keyallDuration;
        }, 20L, 20L);
    }

    /**
     * Worlds with their own enabled keyall-execute section and at least one player run their
     * commands once per world and notify those players. The global commands then run once, and
     * only if global execute is enabled and some online player was not covered; each such player
     * gets the global notification.
     */
    private void onKeyallZero() {
        Set<UUID> handled = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            WorldConfigLoader.WorldOverride ov = worldConfigLoader.getOverride(world.getName());
            if (ov == null || ov.keyallExecute == null || !ov.keyallExecute.enabled) continue;
            List<Player> inWorld = world.getPlayers();
            if (inWorld.isEmpty()) continue;
            // Commands run as the console. Blank entries are skipped, and an exception from one
            // command does not stop the rest.
            for (String cmd : ov.keyallExecute.commands) if (cmd != null && !cmd.trim().isEmpty()) try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); } catch (Exception ignored) {}
            for (Player p : inWorld) { notifyKeyall(p, ov.keyallExecute); handled.add(p.getUniqueId()); }
        }
        if (keyallExecuteEnabled) {
            boolean ran = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (handled.contains(p.getUniqueId())) continue;
                // ran makes the global commands run a single time however many uncovered players
                // there are.
                if (!ran) { for (String cmd : keyallExecuteCommands) if (cmd != null && !cmd.trim().isEmpty()) try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); } catch (Exception ignored) {} ran=true; }
                notifyKeyall(p, null);
            }
        }
    }

    /**
     * A null config selects the global notify fields; otherwise every value comes from the world's
     * config.
     */
    private void notifyKeyall(Player p, WorldConfigLoader.KeyallExecuteConfig k) {
        boolean  ab  = k!=null?k.notifyActionbar    :keyallNotifyActionbar;    String abm = k!=null?k.notifyActionbarMsg :keyallNotifyActionbarMsg;
        boolean  ti  = k!=null?k.notifyTitle        :keyallNotifyTitle;        String tm  = k!=null?k.notifyTitleMsg     :keyallNotifyTitleMsg;  String sm = k!=null?k.notifySubtitleMsg:keyallNotifySubtitleMsg;
        int fi=k!=null?k.titleFadeIn:keyallNotifyFadeIn, st=k!=null?k.titleStay:keyallNotifyStay, fo=k!=null?k.titleFadeOut:keyallNotifyFadeOut;
        boolean  snd = k!=null?k.notifySound        :keyallNotifySound;        String sn  = k!=null?k.notifySoundName    :keyallNotifySoundName;
        // The action bar and sound need a non-empty text or name. A title is sent even when its
        // texts are empty.
        if (ab&&abm!=null&&!abm.isEmpty()) sendActionBar(p, colorizeStatic(abm));
        if (ti) sendTitle(p, colorizeStatic(tm!=null?tm:""), colorizeStatic(sm!=null?sm:""), fi, st, fo);
        if (snd&&sn!=null&&!sn.isEmpty()) playSound(p, sn);
    }

    // RAW READERS
    private List<String> readRawLines() { List<String> r=new ArrayList<>(); ConfigurationSection s=getConfig().getConfigurationSection("scoreboard.lines"); if(s==null)return r; for(String k:s.getKeys(false)){if(k.endsWith("-condition"))continue;r.add(s.getString(k,""));} return r; }
    /**
     * Returns the keys in the same order and with the same '-condition' filter as readRawLines on
     * the previous line, which keeps the two lists parallel. A missing section gives an empty list
     * for both.
     */
    private List<String> readRawLineKeys() { List<String> r=new ArrayList<>(); ConfigurationSection s=getConfig().getConfigurationSection("scoreboard.lines"); if(s==null)return r; for(String k:s.getKeys(false)){if(!k.endsWith("-condition"))r.add(k);} return r; }

    /**
     * Returns true when the title or the lines section is missing. It then overwrites config.yml
     * with the bundled copy and reloads, so true means the config was restored, not that it is
     * valid.
     */
    private boolean validateConfig() { try { if(getConfig().getString("scoreboard.title")==null||getConfig().getConfigurationSection("scoreboard.lines")==null) throw new Exception(); return false; } catch (Exception e) { saveResource("config.yml", true); reloadConfig(); return true; } }
    /**
     * Units are read independently in any order. For example, "1h30m" gives 5400. Plain digits are
     * taken as seconds. Anything else with no unit parts gives -1. A number too long for an int
     * gives -1; large sums may overflow, and a negative total is returned as -1.
     */
    private int parseTimeLong(String input) { if(input==null)return -1; input=input.trim().toLowerCase(); if(input.isEmpty())return -1; Matcher dm=Pattern.compile("(\\d+)d").matcher(input),hm=Pattern.compile("(\\d+)h").matcher(input),mm=Pattern.compile("(\\d+)m").matcher(input),sm=Pattern.compile("(\\d+)s").matcher(input); int d=0,h=0,m=0,s=0; try { if(dm.find())d=Integer.parseInt(dm.group(1)); if(hm.find())h=Integer.parseInt(hm.group(1)); if(mm.find())m=Integer.parseInt(mm.group(1)); if(sm.find())s=Integer.parseInt(sm.group(1)); if(d==0&&h==0&&m==0&&s==0){if(!input.matches("\\d+"))return -1;s=Integer.parseInt(input);} } catch (NumberFormatException e) { return -1; } int total=d*86400+h*3600+m*60+s; return total<0?-1:total; }
    /**
     * Zero parts are left out: 3725 gives '1h 2m 5s', 3600 gives '1h', and 0 or less gives '0s'.
     */
    private String formatTime(int t) { if(t<=0)return "0s"; int d=t/86400,h=(t%86400)/3600,m=(t%3600)/60,s=t%60; StringBuilder sb=new StringBuilder(); if(d>0)sb.append(d).append("d "); if(h>0)sb.append(h).append("h "); if(m>0)sb.append(m).append("m "); if(s>0)sb.append(s).append("s"); return sb.toString().trim(); }

    // API
    @Override public String getKeyallFormatted()                          { return formatTime(keyallCountdown); }
    /**
     * The override takes effect on the player's next refresh; no redraw is triggered here.
     */
    @Override public void setLine(Player player, int index, String content)  { if(player==null||content==null)return; playerLineOverrides.computeIfAbsent(player.getUniqueId(),k->new ConcurrentHashMap<>()).put(index,content); }
    /**
     * After durationTicks the index is removed, and the player's map is dropped once it becomes
     * empty.
     */
    @Override public void setLine(Player player, int index, String content, long durationTicks) { setLine(player,index,content); UUID id=player.getUniqueId(); Bukkit.getScheduler().runTaskLater(this,()->{ConcurrentHashMap<Integer,String>m=playerLineOverrides.get(id);if(m!=null){m.remove(index);if(m.isEmpty())playerLineOverrides.remove(id);}},durationTicks); }
    @Override public void removeLine(Player player, int index)            { if(player==null)return; ConcurrentHashMap<Integer,String>m=playerLineOverrides.get(player.getUniqueId());if(m!=null){m.remove(index);if(m.isEmpty())playerLineOverrides.remove(player.getUniqueId());} }
    @Override public void clearLines(Player player)                       { if(player==null)return; playerLineOverrides.remove(player.getUniqueId()); }
    @Override public void setTitle(Player player, String title)           { if(player==null||title==null)return; playerTitleOverrides.put(player.getUniqueId(),title); }
    /**
     * The title override is removed when the timer runs out, whatever it holds by then.
     */
    @Override public void setTitle(Player player, String title, long durationTicks) { setTitle(player,title); UUID id=player.getUniqueId(); Bukkit.getScheduler().runTaskLater(this,()->playerTitleOverrides.remove(id),durationTicks); }
    @Override public void removeTitle(Player player)                      { if(player==null)return; playerTitleOverrides.remove(player.getUniqueId()); }
    /**
     * The index refers to each player's filtered line list, as in applyLineOverrides.
     */
    @Override public void setGlobalLine(int index, String content)        { if(content==null)return; globalLineOverrides.put(index,content); }
    @Override public void setGlobalLine(int index, String content, long durationTicks) { setGlobalLine(index,content); Bukkit.getScheduler().runTaskLater(this,()->globalLineOverrides.remove(index),durationTicks); }
    @Override public void removeGlobalLine(int index)                     { globalLineOverrides.remove(index); }
    @Override public void clearGlobalLines()                              { globalLineOverrides.clear(); }
    /**
     * Passing null here has the same effect as removeGlobalTitle.
     */
    @Override public void setGlobalTitle(String title)                    { globalTitleOverride=title; }
    @Override public void setGlobalTitle(String title, long durationTicks) { setGlobalTitle(title); Bukkit.getScheduler().runTaskLater(this,()->globalTitleOverride=null,durationTicks); }
    @Override public void removeGlobalTitle()                             { globalTitleOverride=null; }
    /**
     * Keyed by world name, matched exactly against the player's current world.
     */
    @Override public void setWorldLine(String world, int index, String content) { if(world==null||content==null)return; worldLineOverrides.computeIfAbsent(world,k->new ConcurrentHashMap<>()).put(index,content); }
    @Override public void setWorldLine(String world, int index, String content, long durationTicks) { setWorldLine(world,index,content); Bukkit.getScheduler().runTaskLater(this,()->{ConcurrentHashMap<Integer,String>m=worldLineOverrides.get(world);if(m!=null){m.remove(index);if(m.isEmpty())worldLineOverrides.remove(world);}},durationTicks); }
    @Override public void removeWorldLine(String world, int index)        { if(world==null)return; ConcurrentHashMap<Integer,String>m=worldLineOverrides.get(world);if(m!=null){m.remove(index);if(m.isEmpty())worldLineOverrides.remove(world);} }
    @Override public void clearWorldLines(String world)                   { if(world==null)return; worldLineOverrides.remove(world); }
    @Override public void setWorldTitle(String world, String title)       { if(world==null||title==null)return; worldTitleOverrides.put(world,title); }
    @Override public void setWorldTitle(String world, String title, long durationTicks) { setWorldTitle(world,title); Bukkit.getScheduler().runTaskLater(this,()->worldTitleOverrides.remove(world),durationTicks); }
    @Override public void removeWorldTitle(String world)                  { if(world==null)return; worldTitleOverrides.remove(world); }
    /**
     * The player is unhidden at once. A board is built a tick later only in an enabled world that
     * is not auto-disabled, and only with permission.
     */
    @Override public void showScoreboard(Player player)                   { if(player==null)return; UUID id=player.getUniqueId(); hiddenPlayers.remove(id); if(!settingsManager.isWorldDisabled(player.getWorld())&&!autoWorldManager.isAutoDisabled(player.getWorld())&&settingsManager.canView(player)) scheduleMain(()->{scoreboardManager.buildBoard(player);schedulePlayerUpdater(player);},1L); }
    /**
     * Marks the player hidden and removes the board. Nothing is saved to disk here.
     */
    @Override public void hideScoreboard(Player player)                   { if(player==null)return; UUID id=player.getUniqueId(); hiddenPlayers.add(id); scoreboardManager.removeBoard(player); }
    /**
     * Checks only the hidden flag and the permission, so a player in a disabled world can still
     * count as visible.
     */
    @Override public boolean isVisible(Player player)                     { if(player==null)return false; return !hiddenPlayers.contains(player.getUniqueId())&&settingsManager.canView(player); }
    /**
     * Drops the cache and rebuilds the board a tick later for an eligible player, so a new line
     * count or title shows at once.
     */
    @Override public void refreshPlayer(Player player)                    { if(player==null)return; UUID id=player.getUniqueId(); if(!hiddenPlayers.contains(id)&&!settingsManager.isWorldDisabled(player.getWorld())&&!autoWorldManager.isAutoDisabled(player.getWorld())&&settingsManager.canView(player)) scheduleMain(()->{lineCache.remove(id);scoreboardManager.buildBoard(player);schedulePlayerUpdater(player);},1L); }
    @Override public void refreshAll()                                    { scoreboardManager.refreshAllBoards(); }
    @Override public int  getKeyallCountdown()                            { return keyallCountdown; }
    /**
     * Clamps into the range from 0 to the duration and saves: -5 gives 0, and 99999 with a
     * duration of 3600 gives 3600.
     */
    @Override public void setKeyallCountdown(int seconds)                 { keyallCountdown=Math.max(0,Math.min(seconds,keyallDuration)); countdownManager.saveKeyallCountdown(); }
    @Override public int  getKeyallDuration()                             { return keyallDuration; }
    /**
     * The duration is floored at 1 and saved to config. A countdown above the new duration is
     * pulled down and saved.
     */
    @Override public void setKeyallDuration(int seconds)                  { keyallDuration=Math.max(1,seconds); getConfig().set("keyall-duration",keyallDuration); saveConfig(); if(keyallCountdown>keyallDuration){keyallCountdown=keyallDuration;countdownManager.saveKeyallCountdown();} }
    /**
     * Returns a copy, so callers cannot change the cached config lines.
     */
    @Override public List<String> getLines()                             { return new ArrayList<>(cachedLines); }
    @Override public String getTitle()                                   { return getConfig().getString("scoreboard.title","DonutSMP"); }
    /**
     * A null world gives an empty list. A world without an override file gets the config lines.
     */
    @Override public List<String> getWorldLines(String world)            { if(world==null)return Collections.emptyList(); WorldConfigLoader.WorldOverride ov=worldConfigLoader.getOverride(world);return ov!=null?new ArrayList<>(ov.lines):getLines(); }
    @Override public String getWorldTitle(String world)                  { if(world==null)return getTitle(); WorldConfigLoader.WorldOverride ov=worldConfigLoader.getOverride(world);return ov!=null?ov.title:getTitle(); }

    /**
     * Sets one override per index starting at 0, so lines beyond the list keep their configured
     * text.
     */
    @Override public void setLines(Player player, List<String> lines)    { if(player==null||lines==null)return; for(int i=0;i<lines.size();i++) setLine(player,i,lines.get(i)); }
    @Override public void setLines(Player player, List<String> lines, long duration) { if(player==null||lines==null)return; for(int i=0;i<lines.size();i++) setLine(player,i,lines.get(i),duration); }
    /**
     * Title i shows at step times i ticks, and the override is removed at step times n. With 3
     * titles and interval 0, the step is 1: titles at 0, 1, 2, cleared at 3. The first title is
     * applied immediately.
     */
    @Override public void playTitleSequence(Player player, List<String> titles, long intervalTicks) { if(player==null||titles==null||titles.isEmpty())return; long step=Math.max(1L,intervalTicks); for(int i=0;i<titles.size();i++){String t=titles.get(i); showAt(player,step*i,()->setTitle(player,t));} showAt(player,step*titles.size(),()->removeTitle(player)); }
    /**
     * Works like playTitleSequence for one line index, and removes that line override at the end.
     */
    @Override public void playLineSequence(Player player, int line, List<String> texts, long intervalTicks) { if(player==null||texts==null||texts.isEmpty())return; long step=Math.max(1L,intervalTicks); for(int i=0;i<texts.size();i++){String t=texts.get(i); showAt(player,step*i,()->setLine(player,line,t));} showAt(player,step*texts.size(),()->removeLine(player,line)); }
    /**
     * Flash k shows at k times the interval and clears durationTicks later: times 3, interval 20
     * and duration 10 show at 0, 20, 40 and clear at 10, 30, 50.
     */
    @Override public void flashTitle(Player player, String flashText, int times, long flashIntervalTicks, long durationTicks) { if(player==null||flashText==null)return; for(int k=0;k<times;k++){ showAt(player,k*flashIntervalTicks,()->setTitle(player,flashText)); showAt(player,k*flashIntervalTicks+durationTicks,()->removeTitle(player)); } }
    @Override public void flashLine(Player player, int line, String flashText, int times, long flashIntervalTicks, long durationTicks) { if(player==null||flashText==null)return; for(int k=0;k<times;k++){ showAt(player,k*flashIntervalTicks,()->setLine(player,line,flashText)); showAt(player,k*flashIntervalTicks+durationTicks,()->removeLine(player,line)); } }
    /**
     * Runs one step of a sequence or flash after delayTicks (at once for 0) and redraws the player's
     * board, so each step shows when it is due rather than at the next periodic refresh.
     */
    private void showAt(Player player, long delayTicks, Runnable step) { Runnable r=()->{ if(!player.isOnline())return; step.run(); scoreboardManager.refreshBoard(player); }; if(delayTicks<=0) r.run(); else scheduleMain(r,delayTicks); }
    /**
     * One player is picked uniformly at random from the filtered pool. An empty pool does nothing.
     */
    @Override public void setLineForRandomPlayer(int line, String text, long duration, PlayerFilter filter, List<String> worlds) { List<Player> pool=new ArrayList<>(resolveFilter(filter,worlds)); if(!pool.isEmpty()) setLineForPlayers(Collections.singletonList(pool.get(ThreadLocalRandom.current().nextInt(pool.size()))),line,text,duration); }
    /**
     * A duration above 0 makes each override timed; 0 or less makes it last until removed.
     */
    @Override public void setLineForPlayers(Collection<Player> players, int line, String text, long duration) { if(players==null)return; for(Player p:players){ if(duration>0) setLine(p,line,text,duration); else setLine(p,line,text); } }
    @Override public void setTitleForRandomPlayer(String title, long duration, PlayerFilter filter, List<String> worlds) { List<Player> pool=new ArrayList<>(resolveFilter(filter,worlds)); if(!pool.isEmpty()) setTitleForPlayers(Collections.singletonList(pool.get(ThreadLocalRandom.current().nextInt(pool.size()))),title,duration); }
    @Override public void setTitleForPlayers(Collection<Player> players, String title, long duration) { if(players==null)return; for(Player p:players){ if(duration>0) setTitle(p,title,duration); else setTitle(p,title); } }
    /**
     * A null filter means all online players. VIEWERS_ONLY needs a built board. IN_WORLDS needs
     * the world name in the given list, and a null list matches no one. IN_CUSTOM_WORLDS needs the
     * world's override file to exist on disk.
     */
    @Override public Collection<Player> resolveFilter(PlayerFilter filter, List<String> worlds) { List<Player> r=new ArrayList<>(); for(Player p:Bukkit.getOnlinePlayers()){ String w=p.getWorld().getName(); boolean ok; switch(filter==null?PlayerFilter.ALL_ONLINE:filter){ case VIEWERS_ONLY: ok=playerBoards.containsKey(p.getUniqueId()); break; case WITHOUT_PERMISSION: ok=!p.hasPermission(PERM_VIEW); break; case IN_WORLDS: ok=worlds!=null&&worlds.contains(w); break; case IN_CUSTOM_WORLDS: ok=worldConfigLoader.getWorldFile(w).exists(); break; default: ok=true; } if(ok) r.add(p); } return r; }
    /**
     * Flips visibility and saves the toggles, which showScoreboard and hideScoreboard alone do
     * not.
     */
    @Override public void toggleVisibility(Player player)                { if(player==null)return; if(isVisible(player)) hideScoreboard(player); else showScoreboard(player); settingsManager.saveToggles(); }
    /**
     * Shows the board again after the delay only if the player is still online.
     */
    @Override public void hideScoreboardTemp(Player player, long durationTicks) { if(player==null)return; hideScoreboard(player); scheduleMain(()->{if(player.isOnline())showScoreboard(player);},durationTicks); }
    /**
     * Returns the raw override text, checking player, then world, then global, or null when none
     * applies at that index.
     */
    @Override public String getActiveOverrideLine(Player player, int line) { if(player==null)return null; ConcurrentHashMap<Integer,String>pm=playerLineOverrides.get(player.getUniqueId()); if(pm!=null&&pm.containsKey(line))return pm.get(line); ConcurrentHashMap<Integer,String>wm=worldLineOverrides.get(player.getWorld().getName()); if(wm!=null&&wm.containsKey(line))return wm.get(line); return globalLineOverrides.get(line); }
    @Override public String getActiveTitle(Player player)                { if(player==null)return null; return scoreboardManager.resolveTitle(player); }
    @Override public boolean hasPlayerOverride(Player player)            { if(player==null)return false; UUID id=player.getUniqueId(); ConcurrentHashMap<Integer,String>m=playerLineOverrides.get(id); return (m!=null&&!m.isEmpty())||playerTitleOverrides.containsKey(id); }
    @Override public boolean hasWorldOverride(String world)              { if(world==null)return false; ConcurrentHashMap<Integer,String>m=worldLineOverrides.get(world); return (m!=null&&!m.isEmpty())||worldTitleOverrides.containsKey(world); }
    @Override public boolean hasGlobalOverride()                         { return !globalLineOverrides.isEmpty()||globalTitleOverride!=null; }
    /**
     * Counts only online players who currently hold a built board.
     */
    @Override public Set<UUID> getAllOnlineViewers()                     { Set<UUID> r=new HashSet<>(); for(Player p:Bukkit.getOnlinePlayers()) if(playerBoards.containsKey(p.getUniqueId())) r.add(p.getUniqueId()); return r; }
    /**
     * Clears every layer. Boards show the configured text again on their next refresh.
     */
    @Override public void clearAllOverrides()                            { playerLineOverrides.clear(); playerTitleOverrides.clear(); globalLineOverrides.clear(); globalTitleOverride=null; worldLineOverrides.clear(); worldTitleOverrides.clear(); }
    @Override public void clearAllPlayerOverrides(Player player)         { if(player==null)return; playerLineOverrides.remove(player.getUniqueId()); playerTitleOverrides.remove(player.getUniqueId()); }
    @Override public boolean isKeyallExecuteEnabled()                    { return keyallExecuteEnabled; }
    /**
     * Changes only the in-memory flag. The config keeps its value until something else saves it.
     */
    @Override public void setKeyallExecuteEnabled(boolean enabled)       { keyallExecuteEnabled=enabled; }
    @Override public List<String> getKeyallExecuteCommands()             { return keyallExecuteCommands; }
    /**
     * The list is copied, and null becomes an empty list, so later changes to the caller's list do
     * not reach the plugin.
     */
    @Override public void setKeyallExecuteCommands(List<String> commands) { keyallExecuteCommands=commands!=null?new ArrayList<>(commands):Collections.emptyList(); }
    /**
     * Fires the zero handler on the next main-thread tick without touching the countdown.
     */
    @Override public void triggerKeyallNow()                             { Bukkit.getScheduler().runTask(this, countdownManager::fireKeyallZero); }

    // STATE FOR THE MANAGERS, COMMANDS AND LISTENERS
    public SettingsManager   getSettingsManager()   { return settingsManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public AutoWorldManager  getAutoWorldManager()  { return autoWorldManager; }
    public GroupConfigLoader getGroupConfigLoader() { return groupConfigLoader; }
    public WorldConfigLoader getWorldConfigLoader() { return worldConfigLoader; }
    public AnimationManager  getAnimationManager()  { return animationManager; }
    public CountdownManager  getCountdownManager()  { return countdownManager; }
    public TokenManager      getTokenManager()      { return tokenManager; }
    public UpdateChecker     getUpdateChecker()     { return updateChecker; }
    public String[] getSlotEntries()                                     { return SLOT_ENTRIES; }
    /**
     * These getters hand out the live collections, not copies, so a change made through them
     * changes board state directly.
     */
    public ConcurrentHashMap<UUID, Scoreboard> getPlayerBoards()         { return playerBoards; }
    public ConcurrentHashMap<UUID, String[]> getLineCache()              { return lineCache; }
    public Set<UUID> getHiddenPlayers()                                  { return hiddenPlayers; }
    public Set<String> getDisabledWorlds()                               { return disabledWorlds; }
    public ConcurrentHashMap<UUID, ConcurrentHashMap<Integer, String>> getPlayerLineOverrides() { return playerLineOverrides; }
    public ConcurrentHashMap<UUID, String> getPlayerTitleOverrides()     { return playerTitleOverrides; }
    public ConcurrentHashMap<Integer, String> getGlobalLineOverrides()   { return globalLineOverrides; }
    public String getGlobalTitleOverride()                               { return globalTitleOverride; }
    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, String>> getWorldLineOverrides() { return worldLineOverrides; }
    public ConcurrentHashMap<String, String> getWorldTitleOverrides()    { return worldTitleOverrides; }
    public List<String> getCachedLines()                                 { return cachedLines; }
    /**
     * Line and key lists must be replaced together, because both the board and the line commands
     * pair them by index.
     */
    public void setCachedLines(List<String> lines)                       { cachedLines=lines; }
    public List<String> getCachedLineKeys()                              { return cachedLineKeys; }
    public void setCachedLineKeys(List<String> keys)                     { cachedLineKeys=keys; }
    public Map<String, String> getCachedConditions()                     { return cachedConditions; }
    public void setCachedConditions(Map<String, String> conditions)      { cachedConditions=conditions; }
    public long getUpdateInterval()                                      { return updateInterval; }
    public void setUpdateInterval(long ticks)                            { updateInterval=ticks; }
    public long getJoinDelay()                                           { return joinDelay; }
    public void setJoinDelay(long ticks)                                 { joinDelay=ticks; }
    public String getCommandAlias()                                      { return commandAlias; }
    public void setCommandAlias(String alias)                            { commandAlias=alias; }
    public boolean isPluginEnabled()                                     { return pluginEnabled; }
    /**
     * Sets only the flag; no boards are built or removed here.
     */
    public void setPluginEnabledFlag(boolean enabled)                    { pluginEnabled=enabled; }
    public String getToggleArgEnable()                                   { return toggleArgEnable; }
    public void setToggleArgEnable(String arg)                           { toggleArgEnable=arg; }
    public String getToggleArgDisable()                                  { return toggleArgDisable; }
    public void setToggleArgDisable(String arg)                          { toggleArgDisable=arg; }
    public String getToggleFormatOn()                                    { return toggleFormatOn; }
    public void setToggleFormatOn(String format)                         { toggleFormatOn=format; }
    public String getToggleFormatOff()                                   { return toggleFormatOff; }
    public void setToggleFormatOff(String format)                        { toggleFormatOff=format; }
    public String getServerVersion()                                     { return serverVersion; }
    public void setServerVersion(String version)                         { serverVersion=version; }
    public boolean isPapiEnabled()                                       { return papiEnabled; }
    public File getToggleFile()                                          { return toggleFile; }
    public void setToggleFile(File file)                                 { toggleFile=file; }
    public File getKeyallFile()                                          { return keyallFile; }
    public void setKeyallFile(File file)                                 { keyallFile=file; }
    /**
     * Unlike setKeyallCountdown and setKeyallDuration, these two setters write the field with no
     * clamping and no save.
     */
    public void setKeyallCountdownInternal(int seconds)                  { keyallCountdown=seconds; }
    public void setKeyallDurationInternal(int seconds)                   { keyallDuration=seconds; }
    public boolean isKeyallNotifyActionbar()                             { return keyallNotifyActionbar; }
    public void setKeyallNotifyActionbar(boolean on)                     { keyallNotifyActionbar=on; }
    public String getKeyallNotifyActionbarMsg()                          { return keyallNotifyActionbarMsg; }
    public void setKeyallNotifyActionbarMsg(String msg)                  { keyallNotifyActionbarMsg=msg; }
    public boolean isKeyallNotifyTitle()                                 { return keyallNotifyTitle; }
    public void setKeyallNotifyTitle(boolean on)                         { keyallNotifyTitle=on; }
    public String getKeyallNotifyTitleMsg()                              { return keyallNotifyTitleMsg; }
    public void setKeyallNotifyTitleMsg(String msg)                      { keyallNotifyTitleMsg=msg; }
    public String getKeyallNotifySubtitleMsg()                           { return keyallNotifySubtitleMsg; }
    public void setKeyallNotifySubtitleMsg(String msg)                   { keyallNotifySubtitleMsg=msg; }
    public int getKeyallNotifyFadeIn()                                   { return keyallNotifyFadeIn; }
    public void setKeyallNotifyFadeIn(int ticks)                         { keyallNotifyFadeIn=ticks; }
    public int getKeyallNotifyStay()                                     { return keyallNotifyStay; }
    public void setKeyallNotifyStay(int ticks)                           { keyallNotifyStay=ticks; }
    public int getKeyallNotifyFadeOut()                                  { return keyallNotifyFadeOut; }
    public void setKeyallNotifyFadeOut(int ticks)                        { keyallNotifyFadeOut=ticks; }
    public boolean isKeyallNotifySound()                                 { return keyallNotifySound; }
    public void setKeyallNotifySound(boolean on)                         { keyallNotifySound=on; }
    public String getKeyallNotifySoundName()                             { return keyallNotifySoundName; }
    public void setKeyallNotifySoundName(String name)                    { keyallNotifySoundName=name; }
}
