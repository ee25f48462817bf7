/*
 * Runs the keyall countdown on a three-second duration. Players stand in the main world and in a
 * world with its own keyall-execute section, and the test checks everything printed on the tick it
 * fires. A world's commands and notices run before the global ones, and only for players in that
 * world. The second test hooks the plugin's keyall events to cancel the world run and rewrite the
 * global one.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.donutscoreboard.API.Events.DonutScoreboardKeyallCompleteEvent;
import com.beltevio.donutscoreboard.API.Events.DonutScoreboardKeyallEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The keyall countdown, and what runs when it reaches zero. */
class KeyallTest {
    @TempDir File folder;

    private TestServer start() throws Exception {
        // The arena world has its own commands and action bar. The empty world has commands but
        // nobody in it, so "say empty" never appears.
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  lines:\n    a: 'Arena %keyall%'\n"
                + "keyall-execute:\n  enabled: true\n  commands: [say arena]\n  notify:\n    actionbar-enabled: true\n"
                + "    actionbar-message: '&cArena keyall'\n");
        TestServer.put(folder, "custom_worlds/empty.yml", "scoreboard:\n  lines:\n    a: x\nkeyall-execute:\n  enabled: true\n  commands: [say empty]\n");
        // The global list holds a blank entry, " ", which is not dispatched.
        return TestServer.start(folder, "keyall-duration", 3, "keyall-execute.enabled", true,
                "keyall-execute.commands", List.of("crate giveall key 1", " "),
                "keyall-execute.notify.actionbar-enabled", true, "keyall-execute.notify.actionbar-message", "&aKeyall!",
                "keyall-execute.notify.title-enabled", true, "keyall-execute.notify.title-message", "&6KEYALL",
                "keyall-execute.notify.subtitle-message", "&7now", "keyall-execute.notify.sound-enabled", true,
                "scoreboard.lines", TestServer.lines("k", "%keyall%"));
    }

    @Test
    void countdownRunsWorldAndGlobalCommandsAtZeroAndStartsAgain() throws Exception {
        TestServer server = start();
        server.run("join Steve", "join Alex arena", "join Eve", "tick 22");
        // Twenty ticks into the countdown, the arena line shows 2s of the 3.
        assertEquals(List.of("Arena 2s"), server.board("Alex").subList(1, 2));
        // By sixty ticks nothing has fired yet, and keyall.dat holds the same 3 the plugin
        // reports.
        assertEquals("", server.run("tick 38"));
        assertEquals(3, server.plugin().getKeyallCountdown());
        assertEquals("3", server.read("keyall.dat"));
        String fired = server.run("tick 1");
        assertEquals(List.of("[dispatch] say arena", "[Alex action bar] &cArena keyall", "[dispatch] crate giveall key 1"),
                List.of(fired.split("\n")).subList(0, 3));
        for (String p : new String[] {"Steve", "Eve"})
            assertTrue(fired.contains("[" + p + " action bar] &aKeyall!\n[" + p + " title] &6KEYALL | &7now\n[" + p + " sound] ENTITY_PLAYER_LEVELUP\n"));
        // Nine lines come out. The world run gives the arena command and the arena player's action
        // bar. The global command follows, then action bar, title and sound for each of the two
        // players in the main world: 2 + 1 + 6.
        assertEquals(9, fired.split("\n").length);
        server.run("tick 19");
        // The countdown starts again from 3 and drops by one each 20 ticks.
        assertEquals("3s", server.board("Steve").get(1));
        server.run("tick 20");
        assertEquals("2s", server.board("Steve").get(1));
    }

    @Test
    void keyallEventsCanCancelOrChangeARunAndReportIt() throws Exception {
        TestServer server = start();
        List<String> completed = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void onKeyall(DonutScoreboardKeyallEvent e) {
                // The world run is cancelled. The global run keeps only one command and one
                // target, a new action bar, and no title or sound.
                if (e.isWorldSpecific()) { e.setCancelled(true); return; }
                e.setCommands(List.of("eco give all 100"));
                e.setTargetPlayers(Set.of(Bukkit.getPlayer("Alex")));
                e.setActionbarMessage("&bChanged");
                e.setNotifyTitle(false);
                e.setNotifySound(false);
            }
            @EventHandler public void onComplete(DonutScoreboardKeyallCompleteEvent e) {
                completed.add(e.isWorldSpecific() + " " + e.getWorldName() + " " + e.getExecutedCommands() + " " + e.getNotifiedPlayers().size());
            }
        }, server.plugin());
        server.run("join Steve", "join Alex arena", "tick 60");
        // The player in the main world gets nothing, because the target set was replaced with only
        // the arena player.
        assertEquals("[dispatch] eco give all 100\n[Alex action bar] &bChanged\n", server.run("tick 1"));
        // Only the global run completes: world name null, the replaced command, one notified
        // player.
        assertEquals(List.of("false null [eco give all 100] 1"), completed);
    }
}
