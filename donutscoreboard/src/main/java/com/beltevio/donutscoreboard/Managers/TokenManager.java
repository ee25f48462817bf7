/*
 * Expands placeholders in one scoreboard line for one player. Animations are resolved first, then
 * the plugin's own tokens are replaced with statistics, ping, playtime and plugin state, and
 * PlaceholderAPI runs last if enabled. External placeholders therefore only see text the built-in
 * tokens left behind.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class TokenManager {

    private final DonutScoreboard plugin;

    public TokenManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public String applyTokens(Player player, String line) {
        if (line == null) return "";
        String r = plugin.getAnimationManager().resolve(line);
        r = r
                .replace("%kills%",    String.valueOf(safeStat(player, Statistic.PLAYER_KILLS)))
                .replace("%deaths%",   String.valueOf(safeStat(player, Statistic.DEATHS)))
                .replace("%ping%",     String.valueOf(player.getPing()))
                .replace("%playtime%", formatPlaytime(safeStat(player, Statistic.PLAY_ONE_MINUTE)))
                .replace("%keyall%",   plugin.getKeyallFormatted())
                .replace("%donutscoreboard_player%", player.getName())
                .replace("%donutscoreboard_toggle_status%",
                        plugin.getHiddenPlayers().contains(player.getUniqueId())
                                ? plugin.getToggleFormatOff() : plugin.getToggleFormatOn());

        // If PlaceholderAPI throws, the line keeps only the built-in expansions.
        if (plugin.isPapiEnabled()) {
            try { r = PlaceholderAPI.setPlaceholders(player, r); }
            catch (Exception ignored) {}
        }
        return r;
    }

    public int safeStat(Player p, Statistic s) {
        try { return p.getStatistic(s); } catch (Exception e) { return 0; }
    }

    /**
     * Converts ticks to seconds at 20 per second, e.g. 200000 ticks is 10000 s, which gives "2h
     * 46m"; once there is at least one day, only days and hours are shown.
     */
    public String formatPlaytime(int ticks) {
        int t = ticks / 20;
        int d = t / 86400, h = (t % 86400) / 3600, m = (t % 3600) / 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        return m + "m";
    }
}
