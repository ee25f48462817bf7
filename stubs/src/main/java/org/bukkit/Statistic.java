// Stand-in (stubs/) for Bukkit's Statistic: the statistics the plugin reads.
package org.bukkit;

public enum Statistic { PLAYER_KILLS, DEATHS, PLAY_ONE_MINUTE }
