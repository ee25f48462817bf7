/*
 * Reads the main configuration into the plugin's settings, checks a few values, and saves two
 * kinds of state: hidden players and disabled worlds. loadSettings is the central entry point. It
 * copies each config value through a setter on the plugin and clamps timing values to at least 1.
 * It then passes a scoreboard flag to the scoreboard manager and reloads the auto-world manager,
 * but only if each exists. The three readers of scoreboard.lines share one rule: a key ending in
 * -condition is the condition for the key without that suffix, and every other key is a line, kept
 * in section order. Toggles are stored as a text file with one UUID per line.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class SettingsManager {

    private final DonutScoreboard plugin;

    public SettingsManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // =========================================================
    //  SERVER VERSION
    // =========================================================

    public void detectServerVersion() {
        // The brand is detected from the full version string, while the stored label appends the
        // API version string; the first matching name in the chain wins, so the order of the
        // checks decides the label when several names appear.
        String version = Bukkit.getVersion();
        String bv = Bukkit.getBukkitVersion();
        if      (version.contains("Paper"))  plugin.setServerVersion("Paper "  + bv);
        else if (version.contains("Purpur")) plugin.setServerVersion("Purpur " + bv);
        else if (version.contains("Spigot")) plugin.setServerVersion("Spigot " + bv);
        else plugin.setServerVersion("Bukkit " + bv);
    }

    // =========================================================
    //  CONFIG
    // =========================================================

    public void loadSettings() {
        plugin.setPluginEnabledFlag(plugin.getConfig().getBoolean("enabled", true));
        // update-interval is given in seconds and multiplied by 20 to get ticks, e.g. 3 becomes 60
        // ticks; 0 or a negative value is raised to 1 tick.
        int sec = plugin.getConfig().getInt("update-interval", 1);
        plugin.setUpdateInterval(Math.max(1L, sec * 20L));
        // join-delay is not converted to ticks here, only clamped to at least 1; keyall-duration
        // below is likewise clamped to at least 1, defaulting to 3600.
        plugin.setJoinDelay(Math.max(1L, plugin.getConfig().getLong("join-delay", 2L)));
        plugin.setKeyallDurationInternal(Math.max(1, plugin.getConfig().getInt("keyall-duration", 3600)));
        // Lines and line keys are read in two separate passes but stay aligned by index, because
        // both skip the same -condition keys in the same key order.
        plugin.setCachedLines(readRawLines());
        plugin.setCachedLineKeys(readRawLineKeys());
        plugin.setCachedConditions(readConditions());

        String raw = plugin.getConfig().getString("toggle.command", "sb");
        plugin.setCommandAlias(validateAlias(raw));

        String rawEnable  = plugin.getConfig().getString("toggle.args.enable",  "enable");
        String rawDisable = plugin.getConfig().getString("toggle.args.disable", "disable");
        // Each toggle argument must consist of ASCII letters only; anything else, including an
        // empty string, falls back to the default word, and accepted values are lowercased, e.g.
        // "On" becomes "on".
        plugin.setToggleArgEnable(
                (rawEnable  != null && rawEnable.matches("[a-zA-Z]+"))  ? rawEnable.toLowerCase()  : "enable");
        plugin.setToggleArgDisable(
                (rawDisable != null && rawDisable.matches("[a-zA-Z]+")) ? rawDisable.toLowerCase() : "disable");

        // Cleared before refilling so a reload replaces the previous world list instead of adding
        // to it.
        plugin.getDisabledWorlds().clear();
        plugin.getDisabledWorlds().addAll(plugin.getConfig().getStringList("disabled-worlds"));

        plugin.setKeyallExecuteEnabled(plugin.getConfig().getBoolean("keyall-execute.enabled", false));
        plugin.setKeyallExecuteCommands(plugin.getConfig().getStringList("keyall-execute.commands"));
        plugin.setKeyallNotifyActionbar(plugin.getConfig().getBoolean("keyall-execute.notify.actionbar-enabled", false));
        plugin.setKeyallNotifyActionbarMsg(plugin.getConfig().getString("keyall-execute.notify.actionbar-message", ""));
        plugin.setKeyallNotifyTitle(plugin.getConfig().getBoolean("keyall-execute.notify.title-enabled", false));
        plugin.setKeyallNotifyTitleMsg(plugin.getConfig().getString("keyall-execute.notify.title-message", ""));
        plugin.setKeyallNotifySubtitleMsg(plugin.getConfig().getString("keyall-execute.notify.subtitle-message", ""));
        plugin.setKeyallNotifyFadeIn(plugin.getConfig().getInt("keyall-execute.notify.title-fade-in", 10));
        plugin.setKeyallNotifyStay(plugin.getConfig().getInt("keyall-execute.notify.title-stay", 60));
        plugin.setKeyallNotifyFadeOut(plugin.getConfig().getInt("keyall-execute.notify.title-fade-out", 10));
        plugin.setKeyallNotifySound(plugin.getConfig().getBoolean("keyall-execute.notify.sound-enabled", false));
        plugin.setKeyallNotifySoundName(plugin.getConfig().getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP"));

        plugin.setToggleFormatOn(plugin.getConfig().getString("toggle-placeholder.format-on",  "&a&lON"));
        plugin.setToggleFormatOff(plugin.getConfig().getString("toggle-placeholder.format-off", "&c&lOFF"));

        // Both managers may still be null when this runs, so each one is only touched if present.
        if (plugin.getScoreboardManager() != null)
            plugin.getScoreboardManager().setScoreboardNumbersVisible(plugin.getConfig().getBoolean("scoreboard.numbers-visible", false));

        if (plugin.getAutoWorldManager() != null)
            plugin.getAutoWorldManager().load();
    }

    /**
     * Maps each base line key to its condition text, e.g. key "rank-condition" yields the entry
     * "rank" with that key's value; only direct children of the section are read.
     */
    public Map<String, String> readConditions() {
        Map<String, String> map = new HashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("scoreboard.lines");
        if (section == null) return map;
        for (String key : section.getKeys(false)) {
            if (key.endsWith("-condition")) {
                String baseKey = key.substring(0, key.length() - "-condition".length());
                map.put(baseKey, section.getString(key, ""));
            }
        }
        return map;
    }

    public List<String> readRawLines() {
        List<String> r = new ArrayList<>();
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("scoreboard.lines");
        if (s == null) return r;
        for (String k : s.getKeys(false)) {
            if (!k.endsWith("-condition")) r.add(s.getString(k, ""));
        }
        return r;
    }

    public List<String> readRawLineKeys() {
        List<String> r = new ArrayList<>();
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("scoreboard.lines");
        if (s == null) return r;
        for (String k : s.getKeys(false)) {
            if (!k.endsWith("-condition")) r.add(k);
        }
        return r;
    }

    /**
     * Trims and lowercases the input, then accepts only 1 to 10 letters a-z; e.g. " Board "
     * becomes "board", while "sb2", an empty string or an 11-letter name all return "sb".
     */
    public String validateAlias(String raw) {
        if (raw == null) return "sb";
        String c = raw.trim().toLowerCase();
        return (c.isEmpty() || c.length() > 10 || !c.matches("[a-z]+")) ? "sb" : c;
    }

    /**
     * A null world counts as enabled; otherwise the world's exact name is looked up in the
     * disabled set.
     */
    public boolean isWorldDisabled(World world) {
        return world != null && plugin.getDisabledWorlds().contains(world.getName());
    }

    public boolean canView(Player player) {
        return player.hasPermission("donutscoreboard.view");
    }

    /**
     * Returns false when both scoreboard.title and scoreboard.lines exist. Otherwise the bundled
     * config.yml overwrites the file on disk, is reloaded, and true is returned. An exception
     * while reading takes the same replacing path.
     */
    public boolean validateConfig() {
        try {
            if (plugin.getConfig().getString("scoreboard.title") == null
                    || plugin.getConfig().getConfigurationSection("scoreboard.lines") == null)
                throw new Exception();
            return false;
        } catch (Exception e) {
            plugin.saveResource("config.yml", true);
            plugin.reloadConfig();
            return true;
        }
    }

    // =========================================================
    //  TOGGLES
    // =========================================================

    public void loadToggles() {
        // The file reference is stored on the plugin even when the file does not exist yet, so
        // saveToggles has a path to write to; this must therefore run before saveToggles.
        File f = new File(plugin.getDataFolder(), "toggles.dat");
        plugin.setToggleFile(f);
        if (!f.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty()) {
                    // Entries are added to the existing set without clearing it. A line that is
                    // not a valid UUID is skipped on its own, and a read failure ends loading
                    // silently, keeping whatever was already added.
                    try { plugin.getHiddenPlayers().add(UUID.fromString(line)); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes one UUID per line, the format loadToggles reads back; an empty set produces an empty
     * file.
     */
    public void saveToggles() {
        StringBuilder sb = new StringBuilder();
        for (UUID id : plugin.getHiddenPlayers())
            sb.append(id.toString()).append('\n');
        plugin.safeWriteFile(plugin.getToggleFile(), sb.toString());
    }

    public void saveDisabledWorlds() {
        // The set is copied into a list for the config, and the whole config is then written to
        // disk.
        plugin.getConfig().set("disabled-worlds", new ArrayList<>(plugin.getDisabledWorlds()));
        plugin.saveConfig();
    }
}
