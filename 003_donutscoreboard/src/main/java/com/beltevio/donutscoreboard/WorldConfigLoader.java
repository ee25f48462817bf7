package com.beltevio.donutscoreboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads per-world scoreboard overrides from the custom_worlds/ folder.
 *
 * Each .yml file must share its name with the world it targets:
 *   world.yml     ->  "world"
 *   world_nether.yml   ->  "world_nether"
 *   world_the_end.yml  ->  "world_the_end"
 *   creative.yml       ->  "creative"
 *
 * File structure:
 *
 *   scoreboard:
 *     title: "&6======== &eMy Server &6========"
 *     lines:
 *       1: "&fWelcome &e%player_name%"
 *       2: " "
 *       3: "&7Rank: &a%luckperms_primary_group_name%"
 *
 * Absence of a file means getOverride() returns null for that world.
 */
public class WorldConfigLoader {

    private final DonutScoreboard plugin;

    /**
     * Holds the title and line templates parsed from one world's yml file.
     * Immutable after construction.
     */
    public static class WorldOverride {
        /** Raw title string - colors and placeholders not yet processed. */
        public final String title;
        /**
         * Raw line strings, indexed from 0, in the order they appear in the file.
         */
        public final List<String> lines;

        WorldOverride(String title, List<String> lines) {
            this.title = title;
            this.lines = Collections.unmodifiableList(lines);
        }
    }

    /** World name -> parsed override. Populated by load(). */
    private final ConcurrentHashMap<String, WorldOverride> overrides = new ConcurrentHashMap<>();

    private static final String FOLDER_NAME = "custom_worlds";

    public WorldConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * Scans the custom_worlds/ folder and (re)loads all .yml files found there.
     * Clears any previously loaded overrides before scanning - safe to call on reload.
     */
    public void load() {
        // Cleared first so worlds whose file was deleted lose their override on reload.
        overrides.clear();

        File folder = getOrCreateFolder();
        if (folder == null) return;

        // The suffix match is case-sensitive, so "World.YML" is not picked up.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) return;

        int loaded = 0;
        for (File file : files) {
            String fileName = file.getName();
            // The template is matched case-insensitively, so no world named "example" can get an
            // override from a file.
            if (fileName.equalsIgnoreCase("example.yml")) continue; // skip the example file
            // Removes the four characters of ".yml"; "world_nether.yml" becomes "world_nether",
            // matched exactly against the world name.
            String worldName = fileName.substring(0, fileName.length() - 4); // strip .yml
            WorldOverride override = parseFile(file, worldName);
            if (override != null) {
                overrides.put(worldName, override);
                loaded++;
                plugin.getLogger().info("[WorldConfig] Loaded override for world: " + worldName);
            }
        }

        if (loaded > 0) {
            plugin.getLogger().info("[WorldConfig] " + loaded + " world override(s) loaded.");
        }
    }

    /**
     * Returns the scoreboard override for the given world name, or null if no
     * override was loaded for that world.
     *
     * @param worldName bukkit world name, e.g. "world_nether"
     */
    public WorldOverride getOverride(String worldName) {
        if (worldName == null) return null;
        // Lookup is case-sensitive; a world named "World" does not match world.yml.
        return overrides.get(worldName);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private File getOrCreateFolder() {
        File folder = new File(plugin.getDataFolder(), FOLDER_NAME);
        if (!folder.exists()) {
            // The mkdirs result is not checked; the isDirectory test below catches a failed
            // creation.
            folder.mkdirs();
            // Drop an example.yml so users know the format immediately
            try {
                // Only runs when the folder was just created, so a user who deletes example.yml
                // does not get it back.
                plugin.saveResource("custom_worlds/example.yml", false);
                plugin.getLogger().info("[WorldConfig] Created custom_worlds/ folder with example.yml.");
            } catch (Exception e) {
                // saveResource throws if the resource is missing from the jar
                plugin.getLogger().warning("[WorldConfig] Could not copy example.yml: " + e.getMessage());
            }
        }
        // Also reached when a regular file occupies the path, in which case no overrides load.
        if (!folder.isDirectory()) {
            plugin.getLogger().warning("[WorldConfig] custom_worlds exists but is not a folder — skipping.");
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

        // Title - fall back to world name if missing
        String title = yaml.getString("scoreboard.title");
        // An empty title is treated the same as a missing one, so the world name is shown instead.
        if (title == null || title.isEmpty()) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has no scoreboard.title — using world name.");
            title = worldName;
        }

        // Lines config section
        ConfigurationSection section = yaml.getConfigurationSection("scoreboard.lines");
        // A file without lines is rejected entirely, even when it has a title.
        if (section == null) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has no scoreboard.lines — skipping.");
            return null;
        }

        // Collect lines in the order their keys appear in the file.
        List<String> lines = new ArrayList<>();
        // Keys are used only for ordering; their values as numbers are ignored, so "1, 3, 2"
        // yields lines in file order, not numeric order.
        for (String key : section.getKeys(false)) {
            // A key whose value is not a string or is absent becomes an empty line instead of
            // being dropped, preserving positions.
            lines.add(section.getString(key, ""));
        }

        if (lines.isEmpty()) {
            plugin.getLogger().warning("[WorldConfig] " + file.getName() + " has empty scoreboard.lines — skipping.");
            return null;
        }

        return new WorldOverride(title, lines);
    }
}
