/*
 * Follows one player's board through join, refresh, world change and quit. It checks when the
 * board appears, which worlds clear it, that a refresh reuses the same Scoreboard, and what
 * quitting removes from the plugin's maps.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's board through join, refresh, world change and quit. */
class PlayerBoardTest {
    @TempDir File folder;

    @Test
    void joinBuildsTheBoardAfterTheJoinDelayOutsideDisabledWorlds() throws Exception {
        // lobby is disabled by name, and world_the_end by the *_the_end pattern.
        TestServer server = TestServer.start(folder, "join-delay", 10, "disabled-worlds", List.of("lobby"),
                "auto-disable-worlds", List.of("*_the_end"));
        server.run("join Steve", "join Alex lobby", "join Eve world_the_end", "tick 9");
        // With join-delay 10 the board is still empty at tick 9 and built at tick 10.
        assertEquals(List.of(), server.board("Steve"));
        server.run("tick 1");
        assertEquals(10, server.board("Steve").size());
        assertEquals(List.of(), server.board("Alex"));
        assertEquals(List.of(), server.board("Eve"));
    }

    @Test
    void firstTimePlayerStartsHiddenWhenNotDefaultOnAndStaysKnownAfterRestart() throws Exception {
        // With default-on false, a player seen for the first time starts with the board hidden.
        TestServer server = TestServer.start(folder, "toggle.default-on", false, "toggle.command-enabled", true);
        server.run("join Steve", "tick 3");
        assertEquals(List.of(), server.board("Steve"));
        server.run("cmd Steve sb enable", "tick 3");
        assertEquals(10, server.board("Steve").size());
        server.restart();
        server.run("join Steve", "tick 3");
        // The player's choice to show the board survives the restart, so they are not treated as
        // new again.
        assertEquals(10, server.board("Steve").size());
    }

    @Test
    void refreshShowsNewValuesOnTheSameBoardEachInterval() throws Exception {
        // An interval of 2 seconds is 40 ticks.
        TestServer server = TestServer.start(folder, "update-interval", 2, "scoreboard.lines", TestServer.lines("k", "%kills%"));
        server.run("join Steve", "tick 3");
        Scoreboard board = server.player("Steve").getScoreboard();
        server.run("stat Steve PLAYER_KILLS 7", "tick 38");
        // The kill count set at tick 3 is not shown yet at tick 41. It appears on the refresh one
        // tick later.
        assertEquals("0", server.board("Steve").get(1));
        server.run("tick 1");
        assertEquals("7", server.board("Steve").get(1));
        // The refresh changes the lines on the same Scoreboard object instead of assigning a new
        // one.
        assertSame(board, server.player("Steve").getScoreboard());
    }

    @Test
    void worldChangeRebuildsWithTheNewWorldOrClearsDisabledWorlds() throws Exception {
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  title: Arena\n  lines:\n    a: fight\n");
        TestServer server = TestServer.start(folder, "disabled-worlds", List.of("lobby"), "auto-disable-worlds", List.of("*_the_end"));
        server.run("join Steve", "tick 3", "move Steve arena", "tick 1");
        assertEquals(List.of("Arena", "fight"), server.board("Steve"));
        server.run("move Steve lobby", "tick 1");
        // In a disabled world the player is put back on the server's main scoreboard.
        assertSame(server.player("Steve").getScoreboard(), org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard());
        server.run("move Steve world", "tick 1");
        assertEquals(10, server.board("Steve").size());
        server.run("move Steve world_the_end", "tick 1");
        assertEquals(List.of(), server.board("Steve"));
    }

    @Test
    void quitDropsThePlayersBoardTaskInputAndOverrides() throws Exception {
        TestServer server = TestServer.start(folder);
        server.run("join Steve op", "tick 3");
        Player steve = server.player("Steve");
        UUID id = steve.getUniqueId();
        DonutScoreboard plugin = server.plugin();
        plugin.setLine(steve, 0, "mine");
        plugin.setTitle(steve, "My title");
        // Slot 30 leaves the player waiting to type a title when they quit.
        server.run("cmd Steve dsb gui", "tick 1", "click Steve 30", "quit Steve", "tick 40");
        assertFalse(plugin.getPlayerBoards().containsKey(id));
        assertFalse(plugin.getLineCache().containsKey(id));
        assertFalse(plugin.hasPlayerOverride(steve));
        // After rejoining, the player's chat goes out as normal chat, so the pending title input
        // was dropped on quit.
        assertTrue(server.run("join Steve op", "chat Steve hello", "tick 3").contains("[Steve] <Steve> hello"));
        assertEquals(10, server.board("Steve").size());
    }
}
