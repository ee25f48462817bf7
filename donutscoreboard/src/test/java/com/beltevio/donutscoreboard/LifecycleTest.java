/*
 * Disables and re-enables the plugin in place. It checks that the countdown and hidden players are
 * saved to files, that boards go back to the main scoreboard, and that enabling reads the files
 * again.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir File folder;

    @Test
    void disableSavesStateAndClearsBoardsAndEnableBringsThemBack() throws Exception {
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true);
        // Three ticks plus 97 make 100 ticks, five seconds, so the saved countdown is 3600 − 5 =
        // 3595.
        server.run("join Steve", "join Alex", "tick 3", "cmd Alex sb", "tick 97");
        PluginManager plugins = Bukkit.getPluginManager();
        plugins.disablePlugin(server.plugin());
        assertEquals("3595", server.read("keyall.dat"));
        // toggles.dat lists the hidden players' UUIDs, one per line.
        assertEquals(server.player("Alex").getUniqueId() + "\n", server.read("toggles.dat"));
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), server.player("Steve").getScoreboard());
        // The countdown file is changed while the plugin is off, and the rebuilt board shows 42s.
        server.write("keyall.dat", "42");
        plugins.enablePlugin(server.plugin());
        server.run("tick 1");
        assertEquals(10, server.board("Steve").size());
        assertEquals(List.of(), server.board("Alex"));
        assertEquals("&f&x&0&0&A&6&F&F⏛ &fKeyall &x&0&0&A&6&F&F42s", server.board("Steve").get(6));
    }
}
