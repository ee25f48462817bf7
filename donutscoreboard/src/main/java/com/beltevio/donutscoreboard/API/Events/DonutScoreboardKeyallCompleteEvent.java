package com.beltevio.donutscoreboard.API.Events;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after keyall commands have been dispatched.
 * Contains metadata about the execution.
 */
public class DonutScoreboardKeyallCompleteEvent extends Event {

    /**
     * Bukkit looks up the shared handler list through getHandlerList(), so it must stay static.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<String> executedCommands;
    private final Set<Player> notifiedPlayers;
    private final boolean worldSpecific;
    private final String worldName;

    public DonutScoreboardKeyallCompleteEvent(List<String> executedCommands, Set<Player> notifiedPlayers,
                                               boolean worldSpecific, String worldName) {
        // The wrappers are views: later changes to the lists the caller passed in still show
        // through, and a null argument throws here.
        this.executedCommands = Collections.unmodifiableList(executedCommands);
        this.notifiedPlayers = Collections.unmodifiableSet(notifiedPlayers);
        this.worldSpecific = worldSpecific;
        this.worldName = worldName;
    }

    /** Unmodifiable list of commands that were dispatched. */
    public List<String> getExecutedCommands() { return executedCommands; }

    /** Unmodifiable set of players that received notifications. */
    public Set<Player> getNotifiedPlayers() { return notifiedPlayers; }

    /** Whether the execution was world-specific. */
    public boolean isWorldSpecific() { return worldSpecific; }

    /** The world name. */
    public String getWorldName() { return worldName; }

    /**
     * The instance getter and the static getter must return the same list for Bukkit to dispatch
     * this event.
     */
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
