/*
 * While the plugin is enabled, a world change always drops the player's old board, updater task
 * and cached lines first. The player is then reset to the main scoreboard if the new world is
 * disabled or auto-disabled, or otherwise given a fresh board a tick later unless hidden or barred
 * from viewing.
 */
package com.beltevio.donutscoreboard.Listeners;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class PlayerWorldChangeListener implements Listener {

    private final DonutScoreboard plugin;

    public PlayerWorldChangeListener(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!plugin.isPluginEnabled()) return;

        UUID id = p.getUniqueId();
        plugin.cancelAndRemoveTask(id);
        plugin.getPlayerBoards().remove(id);
        plugin.getLineCache().remove(id);

        // The world check precedes the hidden and view checks, so anyone entering a disabled world
        // is reset regardless of toggle state.
        if (plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                || plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) {
            plugin.scheduleMain(() -> {
                try {
                    p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                } catch (Exception ignored) {}
            }, 1L);
            return;
        }

        if (plugin.getHiddenPlayers().contains(id) || !plugin.getSettingsManager().canView(p)) return;

        plugin.scheduleMain(() -> {
            plugin.getScoreboardManager().buildBoard(p);
            plugin.schedulePlayerUpdater(p);
        }, 1L);
    }
}
