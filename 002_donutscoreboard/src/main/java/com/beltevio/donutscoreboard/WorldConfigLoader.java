/*
 * Builds per-world scoreboard overrides from the custom_worlds folder, one .yml file per world,
 * where the file name minus ".yml" is the world name. load clears the map, makes sure the folder
 * exists, and parses each file. A file is kept only if it has a non-empty scoreboard.lines
 * section, and a missing title falls back to the world name. An optional keyall-execute section
 * becomes a KeyallExecuteConfig attached to the override. getOverride then looks worlds up by
 * exact name, so callers get null for any world without a loaded file.
 */
package com.beltevio.donutscoreboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class WorldConfigLoader {

    // ── keyall-execute settings ──────────────────────────────────────────────

    public static class KeyallExecuteConfig {
        /**
         * Comes from keyall-execute.enabled with a default of false, so a present section is still
         * off unless it sets this to true.
         */
        public final boolean       enabled;
        public final List<String>  commands;

        // Notify settings
        public final boolean       notifyActionbar;
        public final String        notifyActionbarMsg;
        public final boolean       notifyTitle;
        public final String        notifyTitleMsg;
        public final String        notifySubtitleMsg;
        public final int           titleFadeIn;
        public final int           titleStay;
        public final int           titleFadeOut;
        public final boolean       notifySound;
        public final String        notifySoundName;

        KeyallExecuteConfig(boolean enabled,
                             List<String> commands,
                             boolean notifyActionbar, String notifyActionbarMsg,
                             boolean notifyTitle,     String notifyTitleMsg, String notifySubtitleMsg,
                             int titleFadeIn, int titleStay, int titleFadeOut,
                             boolean notifySound, String notifySoundName) {
            this.enabled             = enabled;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show through.
            this.commands            = Collections.unmodifiableList(new ArrayList<>(commands));
            this.notifyActionbar     = notifyActionbar;
            // Null texts are turned into empty strings here so consumers can use them without null
            // checks.
            this.notifyActionbarMsg  = notifyActionbarMsg != null ? notifyActionbarMsg : "";
            this.notifyTitle         = notifyTitle;
            this.notifyTitleMsg      = notifyTitleMsg != null ? notifyTitleMsg : "";
            this.notifySubtitleMsg   = notifySubtitleMsg != null ? notifySubtitleMsg : "";
            this.titleFadeIn         = titleFadeIn;
            this.titleStay           = titleStay;
            this.titleFadeOut        = titleFadeOut;
            this.notifySound         = notifySound;
            this.notifySoundName     = notifySoundName != null ? notifySoundName : "";
        }
    }

    // ── World override ────────────────────────────────────────────────────────

    public static class WorldOverride {
        public final String                title;
        public final List<String>          lines;
        /**
         * Null only when the file has no keyall-execute key. When non-null it may still have
         * enabled set to false.
         */
        public final KeyallExecuteConfig   keyallExecute; // null if not configured

        WorldOverride(String title, List<String> lines, KeyallExecuteConfig keyallExecute) {
            this.title          = title;
            // Wrapped without a copy. parseFile builds this list locally and keeps no other
            // reference.
            this.lines          = Collections.unmodifiableList(lines);
            this.keyallExecute  = keyallExecute;
        }
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    private final DonutScoreboard plugin;
    /**
     * Keyed by the file name without ".yml", with case as on disk.
     */
    private final ConcurrentHashMap<String, WorldOverride> overrides = new ConcurrentHashMap<>();

    private static final String FOLDER_NAME = "custom_worlds";

    public WorldConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void load() {
        overrides.clear();

        File folder = getOrCreateFolder();
        if (folder == null) return;

        // The suffix check is case-sensitive, so "world.YML" is ignored. listFiles returns null if
        // the folder cannot be read.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) return;

        int loaded = 0;
        for (File file : files) {
            String fileName = file.getName();
            // The bundled sample is skipped in any letter case, so it never becomes a world named
            // "example".
            if (fileName.equalsIgnoreCase("example.yml")) continue;

            // Strips the four characters of ".yml": "world_nether.yml" becomes "world_nether".
            String worldName = fileName.substring(0, fileName.length() - 4);
            WorldOverride override = parseFile(file, worldName);
            if (override != null) {
                overrides.put(worldName, override);
                loaded++;
                boolean hasKeyall = override.keyallExecute != null && override.keyallExecute.enabled;
                plugin.getLogger().info("[WorldConfig] Loaded override for world: " + worldName
                        + (hasKeyall ? " (keyall-execute: ON)" : ""));
            }
        }

        if (loaded > 0) {
            plugin.getLogger().info("[WorldConfig] " + loaded + " world override(s) loaded.");
        }
    }

    public WorldOverride getOverride(String worldName) {
        // Guards null because ConcurrentHashMap.get throws on a null key.
        if (worldName == null) return null;
        return overrides.get(worldName);
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private File getOrCreateFolder() {
        File folder = new File(plugin.getDataFolder(), FOLDER_NAME);
        // The folder and sample are created only when the folder is missing. On later runs a
        // deleted example.yml is not restored.
        if (!folder.exists()) {
            folder.mkdirs();
            try {
                plugin.saveResource(FOLDER_NAME + "/example.yml", false);
                plugin.getLogger().info("[WorldConfig] Created " + FOLDER_NAME + "/ folder with example.yml.");
            } catch (Exception e) {
                plugin.getLogger().warning("[WorldConfig] Could not copy example.yml: " + e.getMessage());
            }
        }
        // Also catches a plain file named custom_worlds. Returning null makes load stop with no
        // overrides.
        if (!folder.isDirectory()) {
            plugin.getLogger().warning("[WorldConfig] " + FOLDER_NAME + " exists but is not a folder — skipping.");
            return null;
        }
        return folder;
    }

    private WorldOverride parseFile(File file, String worldName) {
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().warning("[WorldConfig] Failed to parse " + file.getName() + ": " + e.getMessage());
            return null;
        }

        // An absent or empty title is not fatal. The world name is used as the title instead.
        String title = yaml.getString("scoreboard.title");
        if (title == null || title.isEmpty()) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has no scoreboard.title — using world name.");
            title = worldName;
        }

        ConfigurationSection section = yaml.getConfigurationSection("scoreboard.lines");
        if (section == null) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has no scoreboard.lines — skipping.");
            return null;
        }

        List<String> lines = new ArrayList<>();
        // Only the keys directly under lines are read, so their names serve only for ordering and
        // are dropped. A key whose value is missing yields an empty line.
        for (String key : section.getKeys(false)) {
            lines.add(section.getString(key, ""));
        }

        // A lines section with no keys is rejected just like a missing one.
        if (lines.isEmpty()) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has empty scoreboard.lines — skipping.");
            return null;
        }

        KeyallExecuteConfig kec = parseKeyallExecute(yaml);

        return new WorldOverride(title, lines, kec);
    }

    private KeyallExecuteConfig parseKeyallExecute(YamlConfiguration yaml) {
        // Without this key the override carries no keyall settings at all, as opposed to a
        // disabled config.
        if (!yaml.contains("keyall-execute")) return null;

        boolean enabled = yaml.getBoolean("keyall-execute.enabled", false);
        List<String> commands = yaml.getStringList("keyall-execute.commands");

        boolean notifyActionbar   = yaml.getBoolean("keyall-execute.notify.actionbar-enabled", false);
        String  notifyActionbarMsg = yaml.getString("keyall-execute.notify.actionbar-message", "");
        boolean notifyTitle       = yaml.getBoolean("keyall-execute.notify.title-enabled", false);
        String  notifyTitleMsg    = yaml.getString("keyall-execute.notify.title-message", "");
        String  notifySubtitleMsg = yaml.getString("keyall-execute.notify.subtitle-message", "");
        // Title timing defaults are 10, 60 and 10, used when the keys are absent.
        int     titleFadeIn       = yaml.getInt("keyall-execute.notify.title-fade-in", 10);
        int     titleStay         = yaml.getInt("keyall-execute.notify.title-stay", 60);
        int     titleFadeOut      = yaml.getInt("keyall-execute.notify.title-fade-out", 10);
        boolean notifySound       = yaml.getBoolean("keyall-execute.notify.sound-enabled", false);
        // The sound name stays a raw string. It is not checked against real sounds here, and a
        // missing key gives ENTITY_PLAYER_LEVELUP.
        String  notifySoundName   = yaml.getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP");

        return new KeyallExecuteConfig(enabled, commands,
                notifyActionbar, notifyActionbarMsg,
                notifyTitle, notifyTitleMsg, notifySubtitleMsg,
                titleFadeIn, titleStay, titleFadeOut,
                notifySound, notifySoundName);
    }
}
