/*
 * Exposes plugin values to PlaceholderAPI as %donutscoreboard_<param>% placeholders, answering
 * each request from the plugin's live state: the keyall countdown, the player's name, whether that
 * player has hidden the board, and their ping.
 */
package com.beltevio.donutscoreboard.Integrations;

import com.beltevio.donutscoreboard.DonutScoreboard;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PapiExpansion extends PlaceholderExpansion {

    private final DonutScoreboard plugin;

    public PapiExpansion(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "donutscoreboard";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Parameters match case-insensitively; an unrecognised one returns null, which PlaceholderAPI
     * treats as unhandled and leaves the placeholder text as it is.
     */
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // %donutscoreboard_keyall% or %donutscoreboard_keyall_countdown%
        if (params.equalsIgnoreCase("keyall_countdown") || params.equalsIgnoreCase("keyall"))
            return plugin.getKeyallFormatted();
        if (params.equalsIgnoreCase("player"))
            return player != null ? player.getName() : "";
        // A player in the hidden set gets the configured off text, anyone else the on text.
        if (params.equalsIgnoreCase("toggle_status")) {
            if (player == null) return "";
            return plugin.getHiddenPlayers().contains(player.getUniqueId())
                    ? plugin.getToggleFormatOff()
                    : plugin.getToggleFormatOn();
        }
        if (params.equalsIgnoreCase("ping")) {
            // Ping needs a live Player; offline or null requests give an empty string.
            Player online = player != null ? player.getPlayer() : null;
            return online != null ? String.valueOf(online.getPing()) : "";
        }
        return null;
    }
}
