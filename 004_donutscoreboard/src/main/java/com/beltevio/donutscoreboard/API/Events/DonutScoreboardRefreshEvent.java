package com.beltevio.donutscoreboard.API.Events;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired each time a player's board is refreshed, before the lines are written; listeners may
 * change the lines, and the board shows them.
 */
public class DonutScoreboardRefreshEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String title;
    private final List<String> lines;

    public DonutScoreboardRefreshEvent(Player player, String title, List<String> lines) {
        this.player = player;
        this.title = title;
        this.lines = lines;
    }

    public Player getPlayer() { return player; }

    /** The resolved, coloured title. */
    public String getTitle() { return title; }

    /** The live list, so listeners change the lines by editing it in place. */
    public List<String> getLines() { return lines; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
