/*
 * Keeps an in-memory map from world name to the parsed scoreboard override in that world's YAML
 * file under custom_worlds. load rebuilds the whole map, and reloadWorldOverride refreshes one
 * entry. Both save methods write the file through a temporary file and then reload that world's
 * entry, so the map follows the disk. A file without a lines section, or with no non-condition key
 * in it, gives no override.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads per-world configuration overrides from the custom_worlds/ folder in the plugin data folder.
 *
 * Each file is named <world>.yml (example.yml is skipped) and is composed of:
 *   - scoreboard.title  (optional — falls back to the world name)
 *   - scoreboard.lines  (required — each line optionally has a -condition key)
 *   - keyall-execute    (optional — null in the override if absent)
 */
public class WorldConfigLoader {

    /**
     * Read-only snapshot of one world's keyall-execute settings; the constructor copies the
     * command list and turns null strings into empty strings, so readers never see null text.
     */
    public static class KeyallExecuteConfig {
        public final boolean      enabled;
        public final List<String> commands;
        public final boolean      notifyActionbar;
        public final String       notifyActionbarMsg;
        public final boolean      notifyTitle;
        public final String       notifyTitleMsg;
        public final String       notifySubtitleMsg;
        public final int          titleFadeIn;
        public final int          titleStay;
        public final int          titleFadeOut;
        public final boolean      notifySound;
        public final String       notifySoundName;

        KeyallExecuteConfig(boolean enabled, List<String> commands,
                            boolean notifyActionbar, String notifyActionbarMsg,
                            boolean notifyTitle, String notifyTitleMsg,
                            String notifySubtitleMsg, int titleFadeIn, int titleStay, int titleFadeOut,
                            boolean notifySound, String notifySoundName) {
            this.enabled             = enabled;
            this.commands            = Collections.unmodifiableList(new ArrayList<>(commands));
            this.notifyActionbar     = notifyActionbar;
            this.notifyActionbarMsg  = notifyActionbarMsg  != null ? notifyActionbarMsg  : "";
            this.notifyTitle         = notifyTitle;
            this.notifyTitleMsg      = notifyTitleMsg      != null ? notifyTitleMsg      : "";
            this.notifySubtitleMsg   = notifySubtitleMsg   != null ? notifySubtitleMsg   : "";
            this.titleFadeIn         = titleFadeIn;
            this.titleStay           = titleStay;
            this.titleFadeOut        = titleFadeOut;
            this.notifySound         = notifySound;
            this.notifySoundName     = notifySoundName     != null ? notifySoundName     : "";
        }
    }

    /**
     * Parsed contents of one world file: lines[i] is the text for lineKeys[i], and conditions is
     * keyed by those same line keys. The collections are wrapped read-only rather than copied.
     */
    public static class WorldOverride {
        public final String                title;
        public final List<String>          lines;
        public final List<String>          lineKeys;
        public final Map<String, String>   conditions;
        /** null if the per-world file has no keyall-execute section. */
        public final KeyallExecuteConfig   keyallExecute;

        WorldOverride(String title,
                      List<String> lines, List<String> lineKeys,
                      Map<String, String> conditions,
                      KeyallExecuteConfig keyallExecute) {
            this.title          = title;
            this.lines          = Collections.unmodifiableList(lines);
            this.lineKeys       = Collections.unmodifiableList(lineKeys);
            this.conditions     = Collections.unmodifiableMap(conditions);
            this.keyallExecute  = keyallExecute;
        }
    }

    private final DonutScoreboard plugin;
    /**
     * A concurrent map lets lookups and replacements from different threads proceed without extra
     * locking; it accepts no null keys or values.
     */
    private final ConcurrentHashMap<String, WorldOverride> overrides = new ConcurrentHashMap<>();

    private static final String FOLDER_NAME = "custom_worlds";

    public WorldConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // =========================================================
    //  LOAD
    // =========================================================

    public void load() {
        // Clearing first makes worlds whose files were deleted or no longer parse drop out; while
        // load runs, getOverride can return null for worlds not yet re-added.
        overrides.clear();

        File folder = getOrCreateFolder();
        if (folder == null) return;

        // The suffix filter is case-sensitive, so a file ending in ".YML" is not picked up; a null
        // result means the folder could not be listed.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) return;

        int loaded = 0;
        for (File file : files) {
            // Removes the four-character ".yml" suffix and keeps the name's case, e.g.
            // "world_nether.yml" maps to the world "world_nether".
            String worldName = file.getName().substring(0, file.getName().length() - 4);
            // This example check ignores case, unlike the suffix filter above.
            if (file.getName().equalsIgnoreCase("example.yml")) continue;
            WorldOverride override = parseFile(file, worldName);
            if (override != null) {
                overrides.put(worldName, override);
                loaded++;
            }
        }

        if (loaded > 0)
            plugin.getLogger().info("[WorldConfig] " + loaded + " world override(s) loaded.");
    }

    // =========================================================
    //  QUERY
    // =========================================================

    public WorldOverride getOverride(String worldName) {
        // A null name is answered directly, because a ConcurrentHashMap lookup rejects null keys.
        if (worldName == null) return null;
        return overrides.get(worldName);
    }

    // =========================================================
    //  SAVE
    // =========================================================

    public File getWorldFile(String worldName) {
        // The world name goes into the path unchanged, matching how load derives names from file
        // names.
        return new File(plugin.getDataFolder(), FOLDER_NAME + "/" + worldName + ".yml");
    }

    /**
     * Handles one world the same way load does: a missing file or one that fails parsing removes
     * the entry; otherwise the entry is replaced.
     */
    public void reloadWorldOverride(String worldName) {
        File file = getWorldFile(worldName);
        if (!file.exists()) {
            overrides.remove(worldName);
            return;
        }
        WorldOverride override = parseFile(file, worldName);
        if (override != null) overrides.put(worldName, override);
        else overrides.remove(worldName);
    }

    /**
     * Only edits a file that already exists. The whole scoreboard.lines section is removed and
     * rewritten from lineMap in insertion order, so any key not in the map is dropped, including
     * -condition keys. Other sections such as keyall-execute are kept, and a null title leaves the
     * stored title unchanged.
     */
    public boolean saveWorldLines(String worldName, String title,
                                  LinkedHashMap<String, String> lineMap) {
        File file = getWorldFile(worldName);
        if (!file.exists()) return false;

        // load throws on a file that does not parse, so a broken file is never saved over.
        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.load(file); }
        catch (Exception e) { return false; }

        if (title != null) yaml.set("scoreboard.title", title);
        yaml.set("scoreboard.lines", null);
        for (Map.Entry<String, String> entry : lineMap.entrySet()) {
            yaml.set("scoreboard.lines." + entry.getKey(), entry.getValue());
        }

        boolean saved = safeSaveYaml(yaml, file);
        // Reloads even when saving failed, so the map reflects whatever is on disk.
        reloadWorldOverride(worldName);
        return saved;
    }

    public boolean saveWorldTitle(String worldName, String title) {
        File file = getWorldFile(worldName);
        if (!file.exists()) return false;

        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.load(file); }
        catch (Exception e) { return false; }

        // The title is set as given; a null title removes the key, and parseFile then falls back
        // to the world name.
        yaml.set("scoreboard.title", title);
        boolean saved = safeSaveYaml(yaml, file);
        reloadWorldOverride(worldName);
        return saved;
    }

    /**
     * Writes the config to "<name>.yml.tmp" next to the target, deletes the target, and renames
     * the temporary file into its place. Only an IOException while writing the temporary file
     * returns false.
     */
    private boolean safeSaveYaml(YamlConfiguration yaml, File file) {
        try {
            File tmp = new File(file.getParent(), file.getName() + ".tmp");
            yaml.save(tmp);
            if (file.exists()) file.delete();
            tmp.renameTo(file);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning(
                    "[WorldConfig] Failed to save " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    // =========================================================
    //  INTERNALS
    // =========================================================

    private File getOrCreateFolder() {
        // On first creation the bundled example.yml is copied in without overwriting, and load
        // skips that file. Null is returned when the path exists but is not a directory, or could
        // not be created.
        File folder = new File(plugin.getDataFolder(), FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
            try { plugin.saveResource(FOLDER_NAME + "/example.yml", false); }
            catch (Exception ignored) {}
        }
        if (!folder.isDirectory()) return null;
        return folder;
    }

    private WorldOverride parseFile(File file, String worldName) {
        YamlConfiguration yaml;
        try { yaml = YamlConfiguration.loadConfiguration(file); }
        catch (Exception e) {
            plugin.getLogger().warning(
                    "[WorldConfig] Failed to parse " + file.getName() + ": " + e.getMessage());
            return null;
        }

        String title = yaml.getString("scoreboard.title");
        // A missing or empty title falls back to the world name, e.g. the file "lobby.yml" gets
        // the title "lobby".
        if (title == null || title.isEmpty()) title = worldName;

        ConfigurationSection section = yaml.getConfigurationSection("scoreboard.lines");
        if (section == null) {
            plugin.getLogger().warning(
                    "[WorldConfig] " + file.getName() + " has no scoreboard.lines section.");
            return null;
        }

        List<String>        lines     = new ArrayList<>();
        List<String>        lineKeys  = new ArrayList<>();
        Map<String, String> conditions = new HashMap<>();

        // Uses the same split as the main config: "rank" is a line and "rank-condition" is its
        // condition. A condition with no matching line is still stored.
        for (String key : section.getKeys(false)) {
            if (key.endsWith("-condition")) {
                String base = key.substring(0, key.length() - "-condition".length());
                conditions.put(base, section.getString(key, ""));
            } else {
                lineKeys.add(key);
                lines.add(section.getString(key, ""));
            }
        }

        // A file holding only -condition keys has no lines and gives no override.
        if (lines.isEmpty()) {
            plugin.getLogger().warning(
                    "[WorldConfig] " + file.getName() + " has no valid lines.");
            return null;
        }

        KeyallExecuteConfig keyallExecute = parseKeyallExecute(yaml);
        return new WorldOverride(title, lines, lineKeys, conditions, keyallExecute);
    }

    private KeyallExecuteConfig parseKeyallExecute(YamlConfiguration yaml) {
        // The override holds a keyall-execute config whenever the path exists, even as an empty
        // section; the defaults below match those in SettingsManager.loadSettings.
        if (!yaml.contains("keyall-execute")) return null;
        return new KeyallExecuteConfig(
                yaml.getBoolean("keyall-execute.enabled", false),
                yaml.getStringList("keyall-execute.commands"),
                yaml.getBoolean("keyall-execute.notify.actionbar-enabled", false),
                yaml.getString("keyall-execute.notify.actionbar-message", ""),
                yaml.getBoolean("keyall-execute.notify.title-enabled", false),
                yaml.getString("keyall-execute.notify.title-message", ""),
                yaml.getString("keyall-execute.notify.subtitle-message", ""),
                yaml.getInt("keyall-execute.notify.title-fade-in", 10),
                yaml.getInt("keyall-execute.notify.title-stay", 60),
                yaml.getInt("keyall-execute.notify.title-fade-out", 10),
                yaml.getBoolean("keyall-execute.notify.sound-enabled", false),
                yaml.getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP")
        );
    }
}
