/*
 * Holds world-name patterns from the auto-disable-worlds config list and decides whether a world's
 * scoreboard is turned off automatically. Adding or removing a pattern writes the list back to
 * config and then updates online players. An addition removes boards in matching worlds at once. A
 * removal rebuilds boards one tick later, but only for players who pass the other visibility
 * checks.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class AutoWorldManager {

    private final DonutScoreboard plugin;
    /**
     * Copy-on-write so isAutoDisabled can iterate while a command adds or removes a pattern.
     */
    private final CopyOnWriteArrayList<String> patterns = new CopyOnWriteArrayList<>();

    public AutoWorldManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /** Loads patterns from config. */
    public void load() {
        // Cleared before refilling so a config reload replaces the list rather than appending to
        // it.
        patterns.clear();
        List<String> configured = plugin.getConfig().getStringList("auto-disable-worlds");
        patterns.addAll(configured);
        if (!patterns.isEmpty()) {
            plugin.getLogger().info("[AutoWorld] " + patterns.size() + " auto-disable pattern(s) loaded.");
        }
    }

    // ── Matching ──────────────────────────────────────────────────────────────

    /**
     * Returns true if the given world name matches any configured pattern.
     * Supported: "world_*" (prefix), "*_nether" (suffix), "world" (exact).
     */
    public boolean isAutoDisabled(String worldName) {
        if (worldName == null) return false;
        for (String pattern : patterns) {
            if (matchesPattern(worldName, pattern)) return true;
        }
        return false;
    }

    public boolean isAutoDisabled(World world) {
        return world != null && isAutoDisabled(world.getName());
    }

    private boolean matchesPattern(String worldName, String pattern) {
        // Blank patterns match nothing.
        if (pattern == null || pattern.isEmpty()) return false;
        // The trailing-star test runs first. A lone "*" becomes an empty prefix and matches every
        // world, and "*a*" becomes the literal prefix "*a".
        if (pattern.endsWith("*")) {
            // "world_*" → starts with "world_"
            String prefix = pattern.substring(0, pattern.length() - 1);
            return worldName.startsWith(prefix);
        }
        if (pattern.startsWith("*")) {
            // "*_nether" → ends with "_nether"
            String suffix = pattern.substring(1);
            // For example, "*_nether" matches "world_nether" but not "nether".
            return worldName.endsWith(suffix);
        }
        // exact match
        return worldName.equals(pattern);
    }

    // ── Mutation ──────────────────────────────────────────────────────────────

    public void addPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) return;
        // A duplicate is ignored without saving or touching players.
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
            savePatterns();
            applyToOnlinePlayers();
        }
    }

    public boolean removePattern(String pattern) {
        boolean removed = patterns.remove(pattern);
        if (removed) {
            savePatterns();
            reapplyToOnlinePlayers();
        }
        return removed;
    }

    public List<String> getPatterns() {
        // Returns a snapshot, so callers neither see nor cause later changes.
        return Collections.unmodifiableList(new ArrayList<>(patterns));
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private void savePatterns() {
        // Stores a plain copy of the list, then saveConfig persists the whole config file.
        plugin.getConfig().set("auto-disable-worlds", new ArrayList<>(patterns));
        plugin.saveConfig();
    }

    /** Remove boards from all players currently in newly-disabled worlds. */
    private void applyToOnlinePlayers() {
        // Only worlds that now match are visited; boards in other worlds are left alone.
        for (World world : Bukkit.getWorlds()) {
            if (!isAutoDisabled(world)) continue;
            for (Player p : world.getPlayers()) {
                plugin.getScoreboardManager().removeBoard(p);
            }
        }
    }

    /** Re-apply boards to all players in newly-enabled worlds. */
    private void reapplyToOnlinePlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A board is rebuilt only when no other rule still hides it: the world is not
            // auto-disabled, the player has not hidden it, settings do not disable the world, and
            // the player may view boards.
            if (!isAutoDisabled(p.getWorld())
                    && !plugin.getHiddenPlayers().contains(p.getUniqueId())
                    && !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                    && plugin.getSettingsManager().canView(p)) {
                // Deferred one tick onto the main thread, and the updater is scheduled only after
                // the board exists.
                plugin.scheduleMain(() -> {
                    plugin.getScoreboardManager().buildBoard(p);
                    plugin.schedulePlayerUpdater(p);
                }, 1L);
            }
        }
    }
}
