package com.beltevio.donutscoreboard.API.Events;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired each time a player's board is refreshed, including right after it is built, before the
 * lines are written; the lines a listener leaves are the text shown. The number of slots is set
 * by {@link DonutScoreboardBuildEvent}, so a listener that changes the number of lines does so in
 * both events; lines beyond the slots built are left out.
 */
public class DonutScoreboardRefreshEvent extends Event {

    /**
     * One static HandlerList is shared by all instances and is returned by both handler getters.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String title;
    private final List<String> lines;

    /**
     * The lines list is stored as passed in, with no copy, so whatever listeners leave in it is
     * what the caller writes.
     */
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

    /**
     * Bukkit needs this static method to register listeners for the event.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
