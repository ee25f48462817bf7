package com.beltevio.donutscoreboard.API.Events;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player's board is built, before its lines are placed. The lines a listener leaves
 * only set the number of slots; the text shown comes from the {@link DonutScoreboardRefreshEvent}
 * that follows at once, so a listener that changes the number of lines does so in both events.
 */
public class DonutScoreboardBuildEvent extends Event {

    /**
     * One static HandlerList serves every instance, and both getHandlers and getHandlerList return
     * it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String title;
    private final List<String> lines;

    /**
     * The list is kept as passed in, not copied, so listener edits reach the caller's list.
     */
    public DonutScoreboardBuildEvent(Player player, String title, List<String> lines) {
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
     * Bukkit looks up this static method on any event class that listeners are registered for.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
