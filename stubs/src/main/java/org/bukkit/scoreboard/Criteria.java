// Stand-in (stubs/) for Bukkit's objective criteria.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");
    private final String name;

    private Criteria(String name) { this.name = name; }

    public String getName() { return name; }
}
