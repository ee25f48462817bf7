/*
 * Starts bStats metrics for the plugin and attaches single-line charts that report its settings
 * and state as integers. Each chart callback reads the plugin when bStats collects data and
 * catches any exception, reporting a fallback instead: 1 for update_interval_seconds and
 * plugin_enabled, 0 for the rest.
 */
package com.beltevio.donutscoreboard.Integrations;

import com.beltevio.donutscoreboard.DonutScoreboard;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SingleLineChart;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class MetricsManager {

    private final DonutScoreboard plugin;
    private final Metrics metrics;

    /**
     * The Metrics instance is created with the given bStats plugin id, and every chart is added
     * straight after, inside the constructor.
     */
    public MetricsManager(DonutScoreboard plugin, int pluginId) {
        this.plugin  = plugin;
        this.metrics = new Metrics(plugin, pluginId);
        setupCharts();
    }

    private void setupCharts() {
        metrics.addCustomChart(new SingleLineChart("keyall_execute_enabled", () -> {
            try { return plugin.isKeyallExecuteEnabled() ? 1 : 0; } catch (Exception e) { return 0; }
        }));

        metrics.addCustomChart(new SingleLineChart("toggle_command_enabled", () -> {
            try { return plugin.getConfig().getBoolean("toggle.command-enabled", false) ? 1 : 0; } catch (Exception e) { return 0; }
        }));

        metrics.addCustomChart(new SingleLineChart("disabled_worlds_count", () -> {
            try { return plugin.getDisabledWorlds() != null ? plugin.getDisabledWorlds().size() : 0; } catch (Exception e) { return 0; }
        }));

        // Counts currently loaded worlds that have a per-world override in the world config
        // loader; a missing loader gives 0.
        metrics.addCustomChart(new SingleLineChart("world_overrides_count", () -> {
            try {
                int count = 0;
                for (World w : Bukkit.getWorlds()) {
                    if (w != null && plugin.getWorldConfigLoader() != null && plugin.getWorldConfigLoader().getOverride(w.getName()) != null) count++;
                }
                return count;
            } catch (Exception e) { return 0; }
        }));

        metrics.addCustomChart(new SingleLineChart("animations_loaded", () -> {
            try { return plugin.getAnimationManager() == null ? 0 : plugin.getAnimationManager().getLoadedCount(); } catch (Exception e) { return 0; }
        }));

        // Integer division by 20: an interval of 30 reports 1, and anything below 20 reports 0.
        metrics.addCustomChart(new SingleLineChart("update_interval_seconds", () -> {
            try { return (int)(plugin.getUpdateInterval() / 20L); } catch (Exception e) { return 1; }
        }));

        metrics.addCustomChart(new SingleLineChart("placeholderapi_hooked", () -> {
            try { return plugin.isPapiEnabled() ? 1 : 0; } catch (Exception e) { return 0; }
        }));

        metrics.addCustomChart(new SingleLineChart("scoreboard_lines_count", () -> {
            try { return plugin.getCachedLines() != null ? plugin.getCachedLines().size() : 0; } catch (Exception e) { return 0; }
        }));

        metrics.addCustomChart(new SingleLineChart("plugin_enabled", () -> {
            try { return plugin.isPluginEnabled() ? 1 : 0; } catch (Exception e) { return 1; }
        }));
        // Strategy names map to fixed codes, PaperAPI to 1 and NMSReflect to 2; any other name, a
        // null name or a missing scoreboard manager reports 0.
        metrics.addCustomChart(new SingleLineChart("blank_format_strategy", () -> {
            try {
                if (plugin.getScoreboardManager() == null) return 0;
                String s = plugin.getScoreboardManager().getBlankFormatStrategyName();
                if (s == null) return 0;
                return switch (s) {
                    case "PaperAPI"   -> 1;
                    case "NMSReflect" -> 2;
                    default           -> 0;
                };
            } catch (Exception e) { return 0; }
        }));
    }

    /**
     * Returns the same Metrics object created in the constructor.
     */
    public Metrics getMetrics() {
        return metrics;
    }
}
