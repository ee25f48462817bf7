// Stand-in (stubs/) for Bukkit's objective criteria.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {}
}
