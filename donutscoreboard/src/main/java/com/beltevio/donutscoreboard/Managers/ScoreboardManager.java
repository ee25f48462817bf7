package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.API.Events.DonutScoreboardBuildEvent;
import com.beltevio.donutscoreboard.API.Events.DonutScoreboardRefreshEvent;
import com.beltevio.donutscoreboard.DonutScoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class ScoreboardManager {

    /** Matches condition expressions like "placeholder >= number". */
    private static final Pattern CONDITION_PATTERN =
            Pattern.compile("(.+?)\\s*(>=|<=|!=|==|>|<)\\s*(.+)");

    /** Matches permission-based conditions: {@code permission:node.here}. */
    private static final Pattern PERMISSION_CONDITION =
            Pattern.compile("^permission:(.+)$");

    /** Matches world-based conditions: {@code world:worldname}. */
    private static final Pattern WORLD_CONDITION =
            Pattern.compile("^world:(.+)$");

    /** Maximum allowed length of a scoreboard line (after placeholder substitution). */
    private static final int MAX_LINE_LENGTH = 128;
    private final DonutScoreboard plugin;
    /** Controls whether scoreboard objective numbers are visible. Default: hidden. */
    private volatile boolean scoreboardNumbersVisible = false;
    /** True while buildBoard runs its own refresh, which then fills the new slots and never rebuilds. */
    private boolean building;

    public ScoreboardManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // ── Numbers Visibility ─────────────────────────────────────────

    public boolean isScoreboardNumbersVisible() {
        return scoreboardNumbersVisible;
    }

    public void setScoreboardNumbersVisible(boolean visible) {
        this.scoreboardNumbersVisible = visible;
        refreshAllBoards();
    }

    /**
     * Returns the name of the blank format strategy used at runtime.
     * For diagnostics and debugging only.
     */
    public String getBlankFormatStrategyName() {
        return "PaperAPI";
    }

    /**
     * Applies blank NumberFormat to an Objective to hide scoreboard numbers.
     * Only applied when scoreboardNumbersVisible is false.
     */
    private void applyBlankFormat(Objective obj) {
        if (obj == null || scoreboardNumbersVisible) return;
        try {
            obj.numberFormat(NumberFormat.blank());
        } catch (Exception ex) {
            plugin.getLogger().warning("[BlankFormat] Failed: " + ex.getMessage());
        }
    }

    /**
     * Applies blank NumberFormat to a Score for a single line.
     * Only applied when scoreboardNumbersVisible is false.
     */
    private void applyBlankFormatToScore(Score score) {
        if (score == null || scoreboardNumbersVisible) return;
        try {
            score.numberFormat(NumberFormat.blank());
        } catch (Exception ignored) {}
    }

    // ── Build ──────────────────────────────────────────────────────

    /** Creates a brand-new scoreboard and applies it to the given player. */
    public void buildBoard(Player p) {
        if (!p.isOnline()) return;
        UUID uuid = p.getUniqueId();
        try {
            Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
            String title = resolveTitle(p);
            Objective obj = board.registerNewObjective("donut", Criteria.DUMMY, title);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            applyBlankFormat(obj);

            List<String> lines = applyLineOverrides(p, filterConditionalLines(p, resolveLines(p), resolveLineKeys(p)));
            List<String> eventLines = new ArrayList<>(lines);
            DonutScoreboardBuildEvent buildEvent = new DonutScoreboardBuildEvent(p, title, eventLines);
            Bukkit.getPluginManager().callEvent(buildEvent);
            lines = buildEvent.getLines();

            // Lines beyond the number of slot entries are dropped, so the board never has more
            // rows than entries.
            int size = Math.min(lines.size(), plugin.getSlotEntries().length);

            for (int i = 0; i < size; i++) {
                Team team = board.registerNewTeam("l" + i);
                team.addEntry(plugin.getSlotEntries()[i]);
                Score s = obj.getScore(plugin.getSlotEntries()[i]);
                // Scores count down from size to 1 so that line 0 sorts to the top of the sidebar;
                // e.g. 3 lines get scores 3, 2, 1.
                s.setScore(size - i);
                applyBlankFormatToScore(s);
            }

            // Every cached slot starts null, so the refreshBoard call below always treats each
            // line as changed and writes it.
            plugin.getLineCache().put(uuid, new String[size]);
            plugin.getPlayerBoards().put(uuid, board);
            p.setScoreboard(board);
            // refreshBoard fills the team texts instead of rebuilding; when the event listeners or
            // conditions give it another line count, it fills as many slots as were built.
            building = true;
            try { refreshBoard(p); } finally { building = false; }
        } catch (Exception ex) {
            plugin.getLogger().warning("Board failed for " + p.getName() + ": " + ex.getMessage());
        }
    }

    // ── Refresh ────────────────────────────────────────────────────

    /** Updates only changed lines on the player's existing scoreboard. */
    public void refreshBoard(Player p) {
        if (!p.isOnline()) return;
        UUID uuid = p.getUniqueId();
        Scoreboard board = plugin.getPlayerBoards().get(uuid);
        if (board == null) return;
        Objective obj = board.getObjective("donut");
        if (obj == null) return;

        // Title
        String newTitle = resolveTitle(p);
        try {
            String cur;
            try { cur = obj.getDisplayName(); } catch (Throwable th) { cur = ""; }
            if (!newTitle.equals(cur)) {
                try { obj.setDisplayName(newTitle); } catch (Throwable ignored) {}
            }
        } catch (Exception ignored) {}

        // Lines
        List<String> lines = applyLineOverrides(p, filterConditionalLines(p, resolveLines(p), resolveLineKeys(p)));
        List<String> eventLines = new ArrayList<>(lines);
        DonutScoreboardRefreshEvent refreshEvent = new DonutScoreboardRefreshEvent(p, newTitle, eventLines);
        Bukkit.getPluginManager().callEvent(refreshEvent);
        lines = refreshEvent.getLines();

        int size = Math.min(lines.size(), plugin.getSlotEntries().length);

        String[] cached = plugin.getLineCache().get(uuid);
        // Force rebuild when the cached line count no longer matches the desired
        // line count, since the existing teams and scores only cover the old count. A board just
        // built is filled as far as its slots go instead, as rebuilding it again could go on forever.
        if (cached != null && building) size = Math.min(size, cached.length);
        else if (cached == null || cached.length != size) {
            buildBoard(p);
            return;
        }

        for (int i = 0; i < size; i++) {
            Team team = board.getTeam("l" + i);
            if (team == null) continue;

            String raw = plugin.getTokenManager().applyTokens(p, lines.get(i));
            // The cache holds colorized text, so a line is compared after tokens and colors are
            // applied, and unchanged output sends nothing.
            String legacy = DonutScoreboard.colorizeStatic(raw);
            // Safety guard: validate line length before pushing to the client
            legacy = guardLineWidth(legacy, p, i);

            // Only update the team if the text actually changed.
            if (!legacy.equals(cached[i])) {
                cached[i] = legacy;
                
                // Text of up to 64 chars fits in the prefix alone; the suffix is cleared so text
                // left from a longer line does not remain.
                if (legacy.length() <= 64) {
                    team.setPrefix(legacy);
                    team.setSuffix("");
                } else {
                    // The prefix is cut where it cannot end partway through a § color code; e.g.
                    // for 100 chars with a § at index 63, the prefix takes 63 chars and the suffix
                    // 37.
                    int split = safeCut(legacy, 64);
                    team.setPrefix(legacy.substring(0, split));
                    String suffix = legacy.substring(split);
                    // Anything past 64 suffix chars is dropped, so at most about 128 chars show,
                    // matching MAX_LINE_LENGTH.
                    if (suffix.length() > 64) suffix = suffix.substring(0, 64);
                    team.setSuffix(suffix);
                }
            }
        }
    }

    /**
     * Ensures no scoreboard line exceeds {@value #MAX_LINE_LENGTH} characters
     * before it is pushed to the client.
     */
    private String guardLineWidth(String text, Player p, int index) {
        if (text.length() <= MAX_LINE_LENGTH) return text;
        plugin.getLogger().warning("[ScoreboardWidth] Line " + (index + 1)
                + " for " + p.getName() + " exceeds " + MAX_LINE_LENGTH + " chars, truncating.");
        return text.substring(0, MAX_LINE_LENGTH);
    }

    // ── Remove ─────────────────────────────────────────────────────

    public void removeBoard(Player p) {
        UUID uuid = p.getUniqueId();
        // The per-player task is cancelled before the maps are cleared, so no refresh finds the
        // player's board missing partway through.
        plugin.cancelAndRemoveTask(uuid);
        plugin.getPlayerBoards().remove(uuid);
        plugin.getLineCache().remove(uuid);
        // The switch back to the main scoreboard waits one tick and runs on the main thread.
        plugin.scheduleMain(() -> {
            try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
            catch (Exception ignored) {}
        }, 1L);
    }

    // ── Refresh All ────────────────────────────────────────────────

    public void refreshAllBoards() {
        if (!plugin.isPluginEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getHiddenPlayers().contains(p.getUniqueId())) continue;
            if (plugin.getSettingsManager().isWorldDisabled(p.getWorld())) continue;
            if (plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) continue;
            if (!plugin.getSettingsManager().canView(p)) continue;
            // Each rebuild is deferred one tick; removing the cache entry first makes buildBoard
            // start from an empty cache.
            plugin.scheduleMain(() -> {
                plugin.getLineCache().remove(p.getUniqueId());
                buildBoard(p);
                plugin.schedulePlayerUpdater(p);
            }, 1L);
        }
    }

    // ── Resolve ────────────────────────────────────────────────────

    /** Returns the fully resolved title string for a player. */
    public String resolveTitle(Player p) {
        UUID uuid = p.getUniqueId();
        String playerTitle = plugin.getPlayerTitleOverrides().get(uuid);
        if (playerTitle != null) {
            return DonutScoreboard.colorizeStatic(plugin.getTokenManager().applyTokens(p, playerTitle));
        }
        String worldName = p.getWorld().getName();
        String worldTitle = plugin.getWorldTitleOverrides().get(worldName);
        if (worldTitle != null) {
            return DonutScoreboard.colorizeStatic(plugin.getTokenManager().applyTokens(p, worldTitle));
        }
        if (plugin.getGlobalTitleOverride() != null) {
            return DonutScoreboard.colorizeStatic(
                    plugin.getTokenManager().applyTokens(p, plugin.getGlobalTitleOverride()));
        }
        // Check group title override
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(p);
        if (group != null) {
            return DonutScoreboard.colorizeStatic(
                    plugin.getTokenManager().applyTokens(p, group.title));
        }
        WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(worldName);
        String raw = ov != null ? ov.title : plugin.getConfig().getString("scoreboard.title", "DonutSMP");
        return DonutScoreboard.colorizeStatic(plugin.getTokenManager().applyTokens(p, raw));
    }

    /** Returns the line template list for a player's group or current world. */
    public List<String> resolveLines(Player p) {
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(p);
        if (group != null) return group.lines;
        WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(p.getWorld().getName());
        return ov != null ? ov.lines : plugin.getCachedLines();
    }

    /** Returns the line keys for a player's group or current world. */
    public List<String> resolveLineKeys(Player p) {
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(p);
        if (group != null) return group.lineKeys;
        WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(p.getWorld().getName());
        return ov != null ? ov.lineKeys : plugin.getCachedLineKeys();
    }

    /** Returns the condition map for a player's group or current world. */
    public Map<String, String> resolveConditions(Player p) {
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(p);
        if (group != null) return group.conditions != null ? group.conditions : Collections.emptyMap();
        WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(p.getWorld().getName());
        if (ov != null) return ov.conditions != null ? ov.conditions : Collections.emptyMap();
        Map<String, String> cached = plugin.getCachedConditions();
        return cached != null ? cached : Collections.emptyMap();
    }

    // ── Conditional Lines ──────────────────────────────────────────

    /**
     * Filters lines based on condition mappings. Lines whose condition fails
     * evaluation are removed from the output.
     */
    public List<String> filterConditionalLines(Player p, List<String> lines, List<String> lineKeys) {
        Map<String, String> conds = resolveConditions(p);
        if (conds == null || conds.isEmpty()) return lines;
        List<String> result = new ArrayList<>();
        // Stops at the shorter of the two lists, so lines with no key are dropped once any
        // condition exists.
        for (int i = 0; i < lines.size() && i < lineKeys.size(); i++) {
            String condition = conds.get(lineKeys.get(i));
            if (condition == null || condition.isEmpty()) {
                result.add(lines.get(i));
                continue;
            }
            if (evaluateCondition(p, condition)) {
                result.add(lines.get(i));
            }
        }
        return result;
    }

    // ── Line Overrides ─────────────────────────────────────────────

    /**
     * Merges global, world, and player line overrides into the base lines.
     * Resolution order: global overrides first, then world overrides,
     * then player overrides win.
     */
    public List<String> applyLineOverrides(Player p, List<String> lines) {
        // Override indexes refer to positions after conditional filtering, so an index can point
        // to a different line once earlier lines are hidden.
        if (lines == null || lines.isEmpty()) return Collections.emptyList();
        String worldName = p.getWorld().getName();
        List<String> result = new ArrayList<>(lines);
        // Apply global overrides
        ConcurrentHashMap<Integer, String> gOverrides = plugin.getGlobalLineOverrides();
        if (!gOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : gOverrides.entrySet()) {
                int idx = e.getKey();
                if (idx >= 0 && idx < result.size()) {
                    result.set(idx, e.getValue());
                }
            }
        }
        // Apply world overrides
        ConcurrentHashMap<Integer, String> wOverrides = plugin.getWorldLineOverrides().get(worldName);
        if (wOverrides != null && !wOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : wOverrides.entrySet()) {
                int idx = e.getKey();
                if (idx >= 0 && idx < result.size()) {
                    result.set(idx, e.getValue());
                }
            }
        }
        // Apply player overrides (highest priority)
        ConcurrentHashMap<Integer, String> pOverrides = plugin.getPlayerLineOverrides().get(p.getUniqueId());
        if (pOverrides != null && !pOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : pOverrides.entrySet()) {
                int idx = e.getKey();
                if (idx >= 0 && idx < result.size()) {
                    result.set(idx, e.getValue());
                }
            }
        }
        return result;
    }

    // ── Conditional Evaluation ─────────────────────────────────────

    /**
     * Returns true when the condition is met (or when no condition is specified).
     * <p>Supported condition formats:</p>
     * <ul>
     *   <li>{@code permission:some.permission.node} — player has the permission</li>
     *   <li>{@code world:worldname} — player is in the named world</li>
     *   <li>{@code left op right} — numeric or string comparison after placeholder
     *       resolution (e.g. {@code %donutsmp_money_raw% >= 1000})</li>
     * </ul>
     */
    public boolean evaluateCondition(Player p, String condition) {
        // Conditions fail open: empty input, text that cannot be parsed, or an unknown numeric
        // operator all show the line.
        if (condition == null || condition.isEmpty()) return true; // no condition = always show

        // Permission-based condition
        Matcher permM = PERMISSION_CONDITION.matcher(condition.trim());
        if (permM.matches()) {
            // Unlike group matching, this goes through hasPermission, so defaults and inherited
            // permissions count.
            return p.hasPermission(permM.group(1).trim());
        }

        // World-based condition
        Matcher worldM = WORLD_CONDITION.matcher(condition.trim());
        if (worldM.matches()) {
            return p.getWorld().getName().equalsIgnoreCase(worldM.group(1).trim());
        }

        // Numeric/string comparison: resolve placeholders first
        String resolved = plugin.getTokenManager().applyTokens(p, condition);
        Matcher m = CONDITION_PATTERN.matcher(resolved.trim());
        if (!m.matches()) return true; // Can't parse = allow

        String left = m.group(1).trim();
        String op = m.group(2).trim();
        String right = m.group(3).trim();

        try {
            double lNum = Double.parseDouble(left);
            // If either side is not a number, only == and != compare as strings; e.g. "abc > 5"
            // hides the line.
            double rNum = Double.parseDouble(right);
            switch (op) {
                case ">=": return lNum >= rNum;
                case "<=": return lNum <= rNum;
                case ">":  return lNum > rNum;
                case "<":  return lNum < rNum;
                // Doubles are compared exactly, so "1.0 == 1" is true while fractional results may
                // not match.
                case "==": return lNum == rNum;
                case "!=": return lNum != rNum;
            }
        } catch (NumberFormatException ex) {
            // Fall back to string comparison
            switch (op) {
                case "==": return left.equals(right);
                case "!=": return !left.equals(right);
                default: return false;
            }
        }
        return true;
    }

    // ── Utility ────────────────────────────────────────────────────

    /** Finds the last safe cut position that doesn't split a legacy color code. */
    public int safeCut(String text, int max) {
        int limit = Math.min(max, text.length());
        
        // 1. Basic backoff for a trailing §
        while (limit > 0) {
            char prev = text.charAt(limit - 1);
            if (prev == '§') { 
                limit--; 
                continue; 
            }
            break;
        }

        // 2. Hex Color Protection (§x§1§2§3§4§5§6)
        // We search backwards from limit to find a potential § x sequence
        for (int i = 1; i <= 13 && i <= limit; i++) {
            int potentialStart = limit - i;
            if (text.charAt(potentialStart) == '§' && potentialStart + 1 < text.length()) {
                char next = text.charAt(potentialStart + 1);
                
                // If we start a hex (§x) within our outgoing prefix, 
                // we MUST move the entire sequence to the suffix.
                if (next == 'x') {
                    // If the current limit would cut inside this 14-char sequence, 
                    // shift the limit to the start of the hex block.
                    if (limit < potentialStart + 14) {
                        // The whole hex block moves to the suffix; e.g. §x at index 58 with limit
                        // 64 moves the cut to 58.
                        limit = potentialStart;
                    }
                    break; 
                }
            }
        }

        return Math.max(limit, 0);
    }
}
