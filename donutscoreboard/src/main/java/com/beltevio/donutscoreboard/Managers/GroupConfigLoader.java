/*
 * Reads the "groups" section of groups.yml into a concurrent map of read-only GroupOverride
 * records keyed by section name. For a player, it picks the group with the highest priority whose
 * permission node the player has explicitly granted as true. load() empties the map before
 * parsing, so a missing or unreadable file leaves no groups at all. resolveGroup rescans every
 * group on each call against the player's effective permissions.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Loads per-group scoreboard overrides from groups.yml.
 * Groups use a priority system: the matching group with the highest
 * priority value wins.
 */
public class GroupConfigLoader {

    private final DonutScoreboard plugin;

    /** Immutable data object for one group's config section. */
    public static class GroupOverride {
        public final String name;
        public final int priority;
        public final String permission;
        public final String title;
        public final List<String> lines;
        /**
         * Parallel to lines: entry i is the YAML key whose text is lines entry i, which lets a
         * condition be matched to its line.
         */
        public final List<String> lineKeys;
        /**
         * Keyed by the line key with the "-condition" suffix removed, holding the raw condition
         * text.
         */
        public final Map<String, String> conditions;

        GroupOverride(String name, int priority, String permission, String title,
                      List<String> lines, List<String> lineKeys, Map<String, String> conditions) {
            this.name = name;
            this.priority = priority;
            this.permission = permission;
            this.title = title;
            // These are read-only views over the lists passed in; load() builds fresh lists for
            // each group and does not keep them.
            this.lines = Collections.unmodifiableList(lines);
            this.lineKeys = Collections.unmodifiableList(lineKeys);
            this.conditions = Collections.unmodifiableMap(conditions);
        }
    }

    private final ConcurrentHashMap<String, GroupOverride> groups = new ConcurrentHashMap<>();

    public GroupConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads all groups from groups.yml, replacing any previously loaded groups.
     */
    public void load() {
        // Clearing first means the early returns below leave zero groups loaded rather than the
        // previous set.
        groups.clear();
        File file = new File(plugin.getDataFolder(), "groups.yml");
        if (!file.exists()) {
            try {
                // With false, an existing file is never overwritten; if copying the bundled
                // default throws, loading stops with an empty map.
                plugin.saveResource("groups.yml", false);
            } catch (Exception ex) {
                plugin.getLogger().warning("[Groups] Could not create groups.yml: " + ex.getMessage());
                return;
            }
        }

        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("[Groups] Failed to parse groups.yml: " + ex.getMessage());
            return;
        }

        ConfigurationSection root = yaml.getConfigurationSection("groups");
        if (root == null) return;

        int count = 0;
        for (String key : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(key);
            if (sec == null) continue;

            int priority = sec.getInt("priority", 0);
            // Without an explicit node, one is built from the section key, e.g. key "vip" gives
            // "donutscoreboard.group.vip".
            String permission = sec.getString("permission", "donutscoreboard.group." + key);
            String title = sec.getString("title", key);

            ConfigurationSection linesSec = sec.getConfigurationSection("lines");
            if (linesSec == null) {
                plugin.getLogger().warning("[Groups] Group '" + key + "' has no lines section, skipping.");
                continue;
            }

            List<String> lines = new ArrayList<>();
            List<String> lineKeys = new ArrayList<>();
            Map<String, String> conditions = new HashMap<>();

            // Keys are read in the order getKeys returns them. A key such as "balance-condition"
            // is not a line; its text is stored in conditions under "balance".
            for (String lineKey : linesSec.getKeys(false)) {
                if (lineKey.endsWith("-condition")) {
                    String base = lineKey.substring(0, lineKey.length() - "-condition".length());
                    conditions.put(base, linesSec.getString(lineKey, ""));
                } else {
                    lineKeys.add(lineKey);
                    lines.add(linesSec.getString(lineKey, ""));
                }
            }

            // A lines section holding only condition keys yields no lines, so the group is
            // dropped.
            if (lines.isEmpty()) {
                plugin.getLogger().warning("[Groups] Group '" + key + "' has no valid lines, skipping.");
                continue;
            }

            groups.put(key, new GroupOverride(key, priority, permission, title, lines, lineKeys, conditions));
            count++;
        }

        if (count > 0) {
            plugin.getLogger().info("[Groups] Loaded " + count + " group(s).");
        }
    }

    /**
     * Resolves the best matching group for a player based on granted permissions.
     * If a player has permission for multiple groups, the one with the highest
     * priority wins.
     *
     * @param player the player to resolve
     * @return the winning GroupOverride, or null if no group matches
     */
    public GroupOverride resolveGroup(Player player) {
        GroupOverride best = null;
        for (GroupOverride g : groups.values()) {
            if (!hasExplicitPermission(player, g.permission)) continue;
            // The comparison is strict, so on equal priority the first group met wins, and
            // ConcurrentHashMap iteration order is not defined.
            if (best == null || g.priority > best.priority) {
                best = g;
            }
        }
        return best;
    }

    /**
     * Checks only for permission nodes that are explicitly granted (value=true)
     * in the player's effective permissions.
     */
    private boolean hasExplicitPermission(Player player, String node) {
        PermissionAttachmentInfo info = getPermissionAttachmentInfo(player, node);
        // A node that is absent or set to false both count as no match.
        return info != null && info.getValue();
    }

    private PermissionAttachmentInfo getPermissionAttachmentInfo(Player player, String node) {
        String lcNode = node.toLowerCase();
        // Linear scan of all effective permissions, repeated once per group on every resolveGroup
        // call.
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (info.getPermission().equalsIgnoreCase(lcNode)) return info;
        }
        return null;
    }

    /** Returns the name-to-group map for admin display. */
    public Map<String, GroupOverride> getGroups() {
        // The view is over the live map, so it reflects later reloads and cannot be used to modify
        // groups.
        return Collections.unmodifiableMap(groups);
    }

    /** Returns the number of loaded groups. */
    public int getLoadedCount() {
        return groups.size();
    }
}
