/*
 * Resolves PlaceholderAPI values under the "donutscoreboard" prefix: the shared keyall text for
 * anyone, and ping for the requesting online player.
 */
package com.beltevio.donutscoreboard;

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

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // %donutscoreboard_keyall% or %donutscoreboard_keyall_countdown%
        if (params.equalsIgnoreCase("keyall") || params.equalsIgnoreCase("keyall_countdown")) {
            return plugin.getKeyallFormatted();
        }
        // Keyall is checked first so it still resolves for null or offline players; ping needs a
        // live Player.
        if (player == null || !player.isOnline()) return "";
        Player online = player.getPlayer();
        if (online == null) return "";
        if (params.equalsIgnoreCase("ping")) {
            return String.valueOf(online.getPing());
        }
        // Null marks the parameter as unknown, so PlaceholderAPI leaves the placeholder text
        // unchanged.
        return null;
    }
}
