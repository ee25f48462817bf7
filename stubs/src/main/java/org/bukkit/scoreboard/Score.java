// Stand-in (stubs/) for a Bukkit score, with Paper's number format.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public class Score {
    private final Objective objective;
    private final String entry;
    private int score;
    private NumberFormat numberFormat;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public void numberFormat(NumberFormat format) { numberFormat = format; }

    /** The number is hidden when this score, or else its objective, has the blank format. */
    public boolean isBlank() {
        NumberFormat f = numberFormat != null ? numberFormat : objective.numberFormat();
        return f == NumberFormat.blank();
    }
}
