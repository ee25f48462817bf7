/*
 * Keeps one scoreboard override per world, read from the .yml files in the custom_worlds data
 * folder, where a file's name without its extension is the world it applies to. load rebuilds the
 * whole concurrent map, reloadWorldOverride refreshes or drops a single world, and getOverride
 * serves lookups. Parsing turns each file into an immutable WorldOverride holding the title, the
 * ordered lines with their keys, per-line conditions and an optional keyall-execute block.
 * saveWorldLines and saveWorldTitle edit an existing file through a temporary copy and then
 * reparse it.
 */
package com.beltevio.donutscoreboard;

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

public class WorldConfigLoader {

    /**
     * Settings of the optional keyall-execute block; null message and sound strings are stored as
     * empty strings, and the command list is copied into an unmodifiable list.
     */
    public static class KeyallExecuteConfig {
        public final boolean enabled;
        public final List<String> commands;

        public final boolean notifyActionbar;
        public final String notifyActionbarMsg;

        public final boolean notifyTitle;
        public final String notifyTitleMsg;
        public final String notifySubtitleMsg;

        public final int titleFadeIn;
        public final int titleStay;
        public final int titleFadeOut;

        public final boolean notifySound;
        public final String notifySoundName;

        KeyallExecuteConfig(boolean enabled, List<String> commands,
                boolean notifyActionbar, String notifyActionbarMsg,
                boolean notifyTitle, String notifyTitleMsg, String notifySubtitleMsg,
                int titleFadeIn, int titleStay, int titleFadeOut,
                boolean notifySound, String notifySoundName) {
            this.enabled = enabled;
            this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
            this.notifyActionbar = notifyActionbar;
            this.notifyActionbarMsg = notifyActionbarMsg != null ? notifyActionbarMsg : "";
            this.notifyTitle = notifyTitle;
            this.notifyTitleMsg = notifyTitleMsg != null ? notifyTitleMsg : "";
            this.notifySubtitleMsg = notifySubtitleMsg != null ? notifySubtitleMsg : "";
            this.titleFadeIn = titleFadeIn;
            this.titleStay = titleStay;
            this.titleFadeOut = titleFadeOut;
            this.notifySound = notifySound;
            this.notifySoundName = notifySoundName != null ? notifySoundName : "";
        }
    }

    /**
     * Parsed world scoreboard: lines and lineKeys are parallel, so lineKeys.get(i) is the YAML key
     * of lines.get(i), and conditions is keyed by those same keys.
     */
    public static class WorldOverride {
        public final String title;
        public final List<String> lines;
        public final List<String> lineKeys;
        public final Map<String, String> conditions;
        public final KeyallExecuteConfig keyallExecute;

        WorldOverride(String title, List<String> lines, List<String> lineKeys,
                      Map<String, String> conditions, KeyallExecuteConfig keyallExecute) {
            this.title = title;
            // unmodifiableList only wraps the list it is given, so callers must hand over lists
            // they no longer change, as parseFile does.
            this.lines = Collections.unmodifiableList(lines);
            this.lineKeys = Collections.unmodifiableList(lineKeys);
            this.conditions = Collections.unmodifiableMap(conditions);
            this.keyallExecute = keyallExecute;
        }
    }

    private final DonutScoreboard plugin;
    private final ConcurrentHashMap<String, WorldOverride> overrides = new ConcurrentHashMap<>();
    private static final String FOLDER_NAME = "custom_worlds";

    public WorldConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void load() {
        overrides.clear();
        File folder = getOrCreateFolder();
        if (folder == null) return;

        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) return;

        int loaded = 0;
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.equalsIgnoreCase("example.yml")) continue;
            // Dropping the last four characters of a name ending in ".yml" gives the world name,
            // so "world_nether.yml" becomes "world_nether".
            String worldName = fileName.substring(0, fileName.length() - 4);
            WorldOverride override = parseFile(file, worldName);
            // Files that fail to parse or have no lines are left out rather than stored, since
            // ConcurrentHashMap rejects null values.
            if (override != null) {
                overrides.put(worldName, override);
                loaded++;
            }
        }

        if (loaded > 0) plugin.getLogger().info("[WorldConfig] " + loaded + " world override(s) loaded.");
    }

    public WorldOverride getOverride(String worldName) {
        // Guarded because ConcurrentHashMap.get throws on a null key.
        if (worldName == null) return null;
        return overrides.get(worldName);
    }

    public File getWorldFile(String worldName) {
        return new File(plugin.getDataFolder(), FOLDER_NAME + "/" + worldName + ".yml");
    }

    public void reloadWorldOverride(String worldName) {
        File file = getWorldFile(worldName);
        // A deleted file, or one that no longer parses, removes the entry so that a stale override
        // does not outlive its file.
        if (!file.exists()) {
            overrides.remove(worldName);
            return;
        }
        WorldOverride override = parseFile(file, worldName);
        if (override != null) {
            overrides.put(worldName, override);
        } else {
            overrides.remove(worldName);
        }
    }

    public void saveWorldLines(String worldName, String title, LinkedHashMap<String, String> lineMap) {
        File file = getWorldFile(worldName);
        // Only existing world files are edited; nothing is created for a world without one, and a
        // load failure also returns silently.
        if (!file.exists()) return;
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            return;
        }
        // A null title leaves the stored title unchanged.
        if (title != null) yaml.set("scoreboard.title", title);
        // The whole lines section is cleared first so that keys absent from lineMap disappear,
        // including any "-condition" keys the map does not carry; entries are then written back in
        // the map's insertion order.
        yaml.set("scoreboard.lines", null);
        for (Map.Entry<String, String> entry : lineMap.entrySet()) {
            yaml.set("scoreboard.lines." + entry.getKey(), entry.getValue());
        }
        safeSaveYaml(yaml, file);
        reloadWorldOverride(worldName);
    }

    public void saveWorldTitle(String worldName, String title) {
        File file = getWorldFile(worldName);
        if (!file.exists()) return;
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            return;
        }
        // Setting a null title removes the key, so after the reload the title falls back to the
        // world name.
        yaml.set("scoreboard.title", title);
        safeSaveYaml(yaml, file);
        reloadWorldOverride(worldName);
    }

    private void safeSaveYaml(YamlConfiguration yaml, File file) {
        try {
            // Writing to a sibling .tmp file first means a failed save throws before the original
            // is touched; only a successful write replaces it through delete and rename.
            File tmp = new File(file.getParent(), file.getName() + ".tmp");
            yaml.save(tmp);
            if (file.exists()) file.delete();
            tmp.renameTo(file);
        } catch (IOException e) {
            plugin.getLogger().warning("[WorldConfig] Failed to save " + file.getName() + ": " + e.getMessage());
        }
    }

    private File getOrCreateFolder() {
        File folder = new File(plugin.getDataFolder(), FOLDER_NAME);
        if (!folder.exists()) {
            // The bundled example is copied only when the folder is first created, so a deleted
            // example is not restored on later loads; a failed copy is ignored.
            folder.mkdirs();
            try {
                plugin.saveResource(FOLDER_NAME + "/example.yml", false);
            } catch (Exception ignored) {}
        }
        // Null when the path is a plain file or could not be created, which makes load stop with
        // an empty map.
        if (!folder.isDirectory()) return null;
        return folder;
    }

    private WorldOverride parseFile(File file, String worldName) {
        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            return null;
        }

        String title = yaml.getString("scoreboard.title");
        // A file with no title or an empty title shows its world name as the title.
        if (title == null || title.isEmpty()) title = worldName;

        ConfigurationSection section = yaml.getConfigurationSection("scoreboard.lines");
        // Without a lines section the file yields no override at all.
        if (section == null) return null;

        List<String> lines = new ArrayList<>();
        List<String> lineKeys = new ArrayList<>();
        Map<String, String> conditions = new HashMap<>();

        for (String key : section.getKeys(false)) {
            // A key such as "line3-condition" is stored as conditions["line3"], which attaches the
            // condition to the line keyed "line3" instead of making it a line of its own.
            if (key.endsWith("-condition")) {
                String baseKey = key.substring(0, key.length() - "-condition".length());
                conditions.put(baseKey, section.getString(key, ""));
                continue;
            }
            lineKeys.add(key);
            // lineKeys grows in step with lines, in the order getKeys returns, so their indexes
            // stay aligned.
            lines.add(section.getString(key, ""));
        }

        // A section holding only condition keys counts as empty and gives no override.
        if (lines.isEmpty()) return null;

        KeyallExecuteConfig kec = parseKeyallExecute(yaml);
        return new WorldOverride(title, lines, lineKeys, conditions, kec);
    }

    private KeyallExecuteConfig parseKeyallExecute(YamlConfiguration yaml) {
        // keyall-execute manquant = pas de config
        if (!yaml.contains("keyall-execute")) return null;

        // When the block exists, each missing setting takes the default shown, so a block holding
        // only enabled: true gets an empty command list, every notification off, title timings
        // 10/60/10 and the sound name ENTITY_PLAYER_LEVELUP.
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
