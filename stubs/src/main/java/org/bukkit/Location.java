// Stand-in (stubs/) for Bukkit's Location: where a player stands (only the world matters here).
package org.bukkit;

public class Location {
    private final World world;

    public Location(World world) { this.world = world; }

    public World getWorld() { return world; }
}
