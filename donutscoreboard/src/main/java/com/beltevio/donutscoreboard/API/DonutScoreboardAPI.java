/*
 * Declares the operations a DonutScoreboard implementation offers to other plugins. Scoreboard
 * text can be set at three scopes: for one player, for one world (by name) and globally. Each
 * scope has line and title setters, removers and clearers. It also covers visibility, refresh,
 * timed animations, the keyall countdown and its commands, and queries for which overrides are
 * active. No behaviour is defined here, so order rules, ranges and null handling all belong to the
 * implementation.
 */
package com.beltevio.donutscoreboard.API;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Public API for DonutScoreboard.
 * Obtain via DonutScoreboardProvider.get() or if(DonutScoreboardProvider.isAvailable()).
 */
public interface DonutScoreboardAPI {

    // --- Line management ---
    void setLine(Player player, int line, String text);
    /**
     * Overload of setLine that also takes a length in ticks. The interface sets no base or range
     * for the line index.
     */
    void setLine(Player player, int line, String text, long durationTicks);
    void removeLine(Player player, int line);
    void clearLines(Player player);

    // --- Title management ---
    void setTitle(Player player, String title);
    void setTitle(Player player, String title, long durationTicks);
    void removeTitle(Player player);

    // --- Global line management ---
    void setGlobalLine(int line, String text);
    /**
     * Global counterparts of the per-player methods, with no player argument.
     */
    void setGlobalLine(int line, String text, long durationTicks);
    void removeGlobalLine(int line);
    void clearGlobalLines();
    void setGlobalTitle(String title);
    void setGlobalTitle(String title, long durationTicks);
    void removeGlobalTitle();

    // --- World-specific management ---
    void setWorldLine(String worldName, int line, String text);
    /**
     * World-scoped methods identify the world by its name string rather than by a World object.
     */
    void setWorldLine(String worldName, int line, String text, long durationTicks);
    void removeWorldLine(String worldName, int line);
    void clearWorldLines(String worldName);
    void setWorldTitle(String worldName, String title);
    void setWorldTitle(String worldName, String title, long durationTicks);
    void removeWorldTitle(String worldName);

    // --- Visibility ---
    void showScoreboard(Player player);
    void hideScoreboard(Player player);
    boolean isVisible(Player player);

    // --- Refresh ---
    void refreshPlayer(Player player);
    void refreshAll();

    // --- Keyall info ---
    String getKeyallFormatted();
    int getKeyallCountdown();

    // --- Keyall configuration ---
    void setKeyallCountdown(int seconds);
    int getKeyallDuration();
    void setKeyallDuration(int seconds);

    // --- Config info ---
    List<String> getLines();
    String getTitle();
    List<String> getWorldLines(String worldName);
    String getWorldTitle(String worldName);

    // --- Animations ---
    void playTitleSequence(Player player, List<String> titles, long intervalTicks);
    void playLineSequence(Player player, int line, List<String> texts, long intervalTicks);
    /**
     * Flash methods take a repeat count, a flash interval and an overall duration as separate
     * values.
     */
    void flashTitle(Player player, String flashText, int times, long flashIntervalTicks, long durationTicks);
    void flashLine(Player player, int line, String flashText, int times, long flashIntervalTicks, long durationTicks);

    // --- Random and selected players ---
    void setLineForRandomPlayer(int line, String text, long duration, PlayerFilter filter, List<String> worlds);
    void setLineForPlayers(Collection<Player> players, int line, String text, long duration);
    void setTitleForRandomPlayer(String title, long duration, PlayerFilter filter, List<String> worlds);
    void setTitleForPlayers(Collection<Player> players, String title, long duration);

    /**
     * Carries no data of its own; how each constant selects players, and whether the worlds list
     * is used, depends on the resolveFilter implementation.
     */
    public enum PlayerFilter {
        ALL_ONLINE,
        VIEWERS_ONLY,
        WITHOUT_PERMISSION,
        IN_WORLDS,
        IN_CUSTOM_WORLDS
    }

    Collection<Player> resolveFilter(PlayerFilter filter, List<String> worlds);

    // --- Toggle Visibility ---
    void toggleVisibility(Player player);
    void hideScoreboardTemp(Player player, long durationTicks);

    // --- Query ---
    String getActiveOverrideLine(Player player, int line);
    String getActiveTitle(Player player);
    boolean hasPlayerOverride(Player player);
    boolean hasWorldOverride(String worldName);
    boolean hasGlobalOverride();
    /**
     * Returns viewers as UUIDs rather than Player objects.
     */
    Set<UUID> getAllOnlineViewers();

    // --- Batch update ---
    void setLines(Player player, List<String> lines);
    void setLines(Player player, List<String> lines, long duration);

    // --- Bulk cleanup ---
    void clearAllOverrides();
    void clearAllPlayerOverrides(Player player);

    // --- Keyall Execute ---
    boolean isKeyallExecuteEnabled();
    void setKeyallExecuteEnabled(boolean enabled);
    List<String> getKeyallExecuteCommands();
    void setKeyallExecuteCommands(List<String> commands);
    void triggerKeyallNow();
}
