// Stand-in (stubs/) for the PlaceholderAPI plugin itself, so the server lists it as present.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
