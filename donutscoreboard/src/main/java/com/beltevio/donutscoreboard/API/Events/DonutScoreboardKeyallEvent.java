/*
 * A cancellable Bukkit event that carries everything a keyall run will use: the commands, the
 * target players, the actionbar, title, subtitle and sound notification settings, and the title
 * fade timings. Listeners can change any of these except the world fields, or cancel the run. The
 * constructor and the collection setters copy their arguments into a new ArrayList or HashSet, so
 * later changes to the caller's collections never reach the event. The getters return the event's
 * own collections, so listeners may also edit them in place.
 */
package com.beltevio.donutscoreboard.API.Events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before keyall commands are dispatched.
 * Cancellable — set cancelled to true to prevent execution.
 * All fields except the world information are mutable so listeners can modify them before dispatch.
 */
public class DonutScoreboardKeyallEvent extends Event implements Cancellable {

    /**
     * A single static list is shared by every instance. getHandlers and getHandlerList both return
     * it, which is how Bukkit's event system finds listeners for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Starts false, so the event proceeds unless a listener cancels it.
     */
    private boolean cancelled = false;

    /**
     * Not final, because setCommands replaces the list rather than mutating it.
     */
    private List<String> commands;
    private Set<Player> targetPlayers;
    private String actionbarMessage;
    private String titleMessage;
    private String subtitleMessage;
    private String sound;
    /**
     * The three title timings are plain ints with no range checks. Any value a listener sets is
     * stored as given.
     */
    private int titleFadeIn;
    private int titleStay;
    private int titleFadeOut;
    private boolean notifyActionbar;
    private boolean notifyTitle;
    private boolean notifySound;
    /**
     * Final and set only in the constructor. There are no setters, so the world scope cannot be
     * changed by listeners.
     */
    private final boolean worldSpecific;
    private final String worldName;

    public DonutScoreboardKeyallEvent(List<String> commands, Set<Player> targetPlayers,
                                       String actionbarMessage, String titleMessage, String subtitleMessage,
                                       String sound, int titleFadeIn, int titleStay, int titleFadeOut,
                                       boolean notifyActionbar, boolean notifyTitle, boolean notifySound,
                                       boolean worldSpecific, String worldName) {
        // Defensive copies, so a null commands or targetPlayers argument throws
        // NullPointerException here.
        this.commands = new ArrayList<>(commands);
        this.targetPlayers = new HashSet<>(targetPlayers);
        this.actionbarMessage = actionbarMessage;
        this.titleMessage = titleMessage;
        this.subtitleMessage = subtitleMessage;
        this.sound = sound;
        this.titleFadeIn = titleFadeIn;
        this.titleStay = titleStay;
        this.titleFadeOut = titleFadeOut;
        this.notifyActionbar = notifyActionbar;
        this.notifyTitle = notifyTitle;
        this.notifySound = notifySound;
        this.worldSpecific = worldSpecific;
        this.worldName = worldName;
    }

    /**
     * Returns the live list, so add and remove calls by a listener change what this event holds.
     */
    public List<String> getCommands() { return commands; }
    /**
     * Copies the given list, so the listener's list stays independent of the event after this
     * call.
     */
    public void setCommands(List<String> commands) { this.commands = new ArrayList<>(commands); }

    public Set<Player> getTargetPlayers() { return targetPlayers; }
    /**
     * Same copy-on-set rule as setCommands, into a fresh HashSet.
     */
    public void setTargetPlayers(Set<Player> players) { this.targetPlayers = new HashSet<>(players); }

    public String getActionbarMessage() { return actionbarMessage; }
    public void setActionbarMessage(String msg) { this.actionbarMessage = msg; }

    public String getTitleMessage() { return titleMessage; }
    public void setTitleMessage(String msg) { this.titleMessage = msg; }

    public String getSubtitleMessage() { return subtitleMessage; }
    public void setSubtitleMessage(String msg) { this.subtitleMessage = msg; }

    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }

    public int getTitleFadeIn() { return titleFadeIn; }
    public void setTitleFadeIn(int val) { this.titleFadeIn = val; }

    public int getTitleStay() { return titleStay; }
    public void setTitleStay(int val) { this.titleStay = val; }

    public int getTitleFadeOut() { return titleFadeOut; }
    public void setTitleFadeOut(int val) { this.titleFadeOut = val; }

    public boolean isNotifyActionbar() { return notifyActionbar; }
    public void setNotifyActionbar(boolean val) { this.notifyActionbar = val; }

    public boolean isNotifyTitle() { return notifyTitle; }
    public void setNotifyTitle(boolean val) { this.notifyTitle = val; }

    public boolean isNotifySound() { return notifySound; }
    public void setNotifySound(boolean val) { this.notifySound = val; }

    public boolean isWorldSpecific() { return worldSpecific; }
    public String getWorldName() { return worldName; }

    @Override
    public boolean isCancelled() { return cancelled; }
    /**
     * Passing false clears a cancellation made by an earlier listener.
     */
    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
