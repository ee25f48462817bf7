// Stand-in (stubs/) for Bukkit's display slots.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
