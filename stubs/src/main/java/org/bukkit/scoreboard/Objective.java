// Stand-in (stubs/) for a Bukkit objective, with Paper's number format.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Objective {
    private final Scoreboard board;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private String displayName;
    private NumberFormat numberFormat;
    DisplaySlot slot;

    Objective(Scoreboard board, String displayName) {
        this.board = board;
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
    /**
     * This accepts null, where Bukkit's setDisplayName throws IllegalArgumentException.
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        board.clearSlot(slot);
        this.slot = slot;
    }

    /**
     * A null entry is accepted here, while Bukkit's getScore rejects it.
     */
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score(this, e)); }
    public List<Score> getScores() { return new ArrayList<>(scores.values()); }
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { numberFormat = format; }
}
