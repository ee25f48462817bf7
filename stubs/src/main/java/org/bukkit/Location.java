// Stand-in (stubs/) for Bukkit's Location: the plugin only hands a player's location to playSound.
package org.bukkit;

public class Location {
}
