package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToggleCommandTest {
    @TempDir File folder;

    @Test
    void toggleHidesAndShowsWithFeedbackAndIsKeptAfterRestart() throws Exception {
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true, "toggle.command", "board",
                "toggle.args.enable", "on", "toggle.args.disable", "off", "toggle.disable.title-enabled", true,
                "toggle.disable.title-message", "&cHidden", "toggle.enable.actionbar-message", "&aBack");
        server.run("join Steve", "tick 3");
        // Feedback comes in this order: chat, action bar, sound, then title. The disable title has
        // no subtitle, so nothing follows " | ".
        assertEquals("[Steve] &cYou have disabled scoreboard.\n[Steve action bar] &cYou have disabled scoreboard.\n"
                + "[Steve sound] ENTITY_EXPERIENCE_ORB_PICKUP\n[Steve title] &cHidden | \n", server.run("cmd Steve board", "tick 1"));
        assertEquals(List.of(), server.board("Steve"));
        // Disabling an already hidden board prints nothing.
        assertEquals("", server.run("cmd Steve board off"));
        assertTrue(server.read("toggles.dat").contains(server.player("Steve").getUniqueId().toString()));
        server.restart();
        server.run("join Steve", "tick 3");
        assertEquals(List.of(), server.board("Steve"));
        assertTrue(server.run("cmd Steve board on", "tick 1").contains("[Steve action bar] &aBack"));
        assertEquals(10, server.board("Steve").size());
        // Tab completion offers the configured enable and disable args.
        assertEquals("[tab] [on, off]\n", server.run("tab Steve board "));
    }

    @Test
    void toggleRefusesWithoutPermissionInDisabledWorldsAndWhenSwitchedOff() throws Exception {
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true, "disabled-worlds", List.of("lobby"),
                "auto-disable-worlds", List.of("mini_*"));
        server.run("join Steve lobby", "join Tom mini_1", "cmd Tom sb disable", "join Alex", "perm Alex donutscoreboard.toggle false", "join Eve", "perm Eve donutscoreboard.view false");
        assertEquals("[Steve] &cScoreboard is disabled in this world.\n[Steve action bar] &cScoreboard is disabled in this world.\n",
                server.run("cmd Steve sb enable"));
        // mini_1 matches mini_*, so enabling is refused there and the board stays empty.
        assertTrue(server.run("cmd Tom sb enable", "tick 2").startsWith("[Tom] &cScoreboard is disabled in this world."));
        assertEquals(List.of(), server.board("Tom"));
        assertTrue(server.run("cmd Alex sb").startsWith("[Alex] &cYou don't have permission to use this command."));
        assertTrue(server.run("cmd Eve sb").startsWith("[Eve] &cYou don't have permission to view the scoreboard."));
        // Changed without a reload, switching the command off makes it print nothing at all.
        server.plugin().getConfig().set("toggle.command-enabled", false);
        assertEquals("", server.run("cmd Steve sb"));
    }
}
