/*
 * Checks the plugin's outward features. These are the PlaceholderAPI expansion, and the update
 * notice fetched from a local HTTP server. They also cover the one-time welcome for the first op,
 * remembered in a .welcomed file, and the bStats chart values, read out by reflection without
 * sending anything.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.CustomChart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PlaceholderAPI expansion, the update notice, the first-op welcome and the bStats charts. */
class IntegrationsTest {
    @TempDir File folder;

    @Test
    void placeholderExpansionAnswersItsPlaceholders() throws Exception {
        // The sb command is turned on so the player can hide their own board, which makes
        // toggle_status show OFF.
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true);
        // Twenty ticks are one second, so the bundled one-hour countdown reads 59m 59s.
        server.run("join Steve", "tick 20", "cmd Steve sb");
        // An unknown identifier under the same prefix is left in the text unchanged.
        assertEquals("[papi] 59m 59s|59m 59s|Steve|&c&lOFF|0|%donutscoreboard_other%\n", server.run("papi Steve "
                + "%donutscoreboard_keyall%|%donutscoreboard_keyall_countdown%|%donutscoreboard_player%|"
                + "%donutscoreboard_toggle_status%|%donutscoreboard_ping%|%donutscoreboard_other%"));
    }

    /**
     * Serves the given body at /versions on a loopback port picked by the system, then points
     * update-check-url at it. No notice may come in the 59 ticks after the joins. The output of
     * the next single tick is returned.
     */
    private String versionsServedAs(String body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        try {
            // Each body gets its own subfolder, so the three calls in one test never share a data
            // folder.
            File dir = new File(folder, String.valueOf(body.hashCode()));
            TestServer server = TestServer.start(dir, "update-check-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/versions");
            server.run("tick 1", "join Alex", "join Steve op");
            assertFalse(server.run("tick 59").contains("New version"));
            return server.run("tick 1");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void updateNoticeTellsOpsWhenTheVersionListHasANewerVersion() throws Exception {
        // Three versions are given; the newest by number is 1.10.0.
        String notice = versionsServedAs("[{\"version_number\":\"1.0.0\"},{\"version_number\":\"1.10.0\"},{\"version_number\":\"1.9\"}]");
        assertTrue(notice.contains("[Steve] &x&0&0&7&D&F&C&l[Donut"));
        assertTrue(notice.contains("New version available!\n[Steve] &x&E&C&B&1&7&2plugins.example/donutscoreboard\n"));
        // The non-op player gets no notice; only the op does.
        assertFalse(notice.contains("[Alex]"));
        // A list whose newest version is 1.0.0 gives no notice. A body that is not a version list
        // gives none either, and the server still starts.
        assertFalse(versionsServedAs("[{\"version_number\":\"1.0.0\"},{\"version_number\":\"0.9.5\"}]").contains("New version"));
        assertFalse(versionsServedAs("not a version list").contains("New version"));
    }

    @Test
    void firstOpIsWelcomedOnceEver() throws Exception {
        TestServer server = TestServer.start(folder);
        server.run("join Alex", "tick 40");
        // The non-op who joined first gets no welcome; the first op does.
        assertTrue(server.run("join Steve op", "tick 40").contains("[Steve] &fHey, thanks for using DonutScoreboard.\n"));
        assertTrue(server.dataFile(".welcomed").exists());
        // A second op is not welcomed. After a restart, the first op is not welcomed again either,
        // because the .welcomed file stays in the data folder.
        assertFalse(server.run("join Eve op", "tick 40").contains("thanks for using"));
        server.restart();
        assertFalse(server.run("join Steve op", "tick 40").contains("thanks for using"));
    }

    @Test
    void metricsChartsReportThePluginsState() throws Exception {
        // One world override file is counted as world_overrides_count = 1.
        TestServer.put(folder, "custom_worlds/world_nether.yml", "scoreboard:\n  lines:\n    a: x\n");
        TestServer server = TestServer.start(folder, "disabled-worlds", List.of("a", "b"), "update-interval", 3);
        server.plugin().setKeyallExecuteEnabled(true);
        // Reaches the plugin's private metrics manager and then bStats' private chart set, so the
        // values can be read without anything being sent.
        Field f = DonutScoreboard.class.getDeclaredField("metricsManager");
        f.setAccessible(true);
        Metrics metrics = ((com.beltevio.donutscoreboard.Integrations.MetricsManager) f.get(server.plugin())).getMetrics();
        Field base = Metrics.class.getDeclaredField("metricsBase");
        base.setAccessible(true);
        Field charts = base.getType().getDeclaredField("customCharts");
        charts.setAccessible(true);
        Map<String, String> reported = new TreeMap<>();
        for (Object c : (Set<?>) charts.get(base.get(metrics))) {
            // The error callback does nothing. A chart with no data gives no JSON and is left out.
            Object json = ((CustomChart) c).getRequestJsonObject((m, t) -> { }, false);
            // The two regexes pull the chart id and its whole-number value out of the JSON text.
            // The TreeMap sorts by id so the printed map is stable.
            if (json != null) reported.put(json.toString().replaceAll(".*\"chartId\":\"([^\"]+)\".*", "$1"), json.toString().replaceAll(".*\"value\":(\\d+).*", "$1"));
        }
        // Nine is the bundled line count. Two is the count of disabled worlds a and b, three is
        // the interval set above, and keyall execute counts as 1 because it was switched on by the
        // setter.
        assertEquals("{animations_loaded=1, blank_format_strategy=1, disabled_worlds_count=2, keyall_execute_enabled=1, "
                + "placeholderapi_hooked=1, plugin_enabled=1, scoreboard_lines_count=9, update_interval_seconds=3, world_overrides_count=1}",
                reported.toString());
    }
}
