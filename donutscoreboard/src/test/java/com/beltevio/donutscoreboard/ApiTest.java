/*
 * Exercises the API another plugin gets from DonutScoreboardProvider. Each test starts from the
 * same setup: a global board titled Main with lines A, B and C, and an arena world file titled
 * Arena with lines one and two. Steve plays in world and Alex in arena. Tests call the API,
 * advance ticks through TestServer and read the rendered boards. Override slots count from 0 while
 * board index 0 is the title, so slot n appears at board index n + 1. Overrides stack as player
 * over world over global over the configured lines, and timed ones take a duration in ticks.
 */
package com.beltevio.donutscoreboard;

import static com.beltevio.donutscoreboard.API.DonutScoreboardAPI.PlayerFilter.ALL_ONLINE;
import static com.beltevio.donutscoreboard.API.DonutScoreboardAPI.PlayerFilter.IN_CUSTOM_WORLDS;
import static com.beltevio.donutscoreboard.API.DonutScoreboardAPI.PlayerFilter.IN_WORLDS;
import static com.beltevio.donutscoreboard.API.DonutScoreboardAPI.PlayerFilter.VIEWERS_ONLY;
import static com.beltevio.donutscoreboard.API.DonutScoreboardAPI.PlayerFilter.WITHOUT_PERMISSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.donutscoreboard.API.DonutScoreboardAPI;
import com.beltevio.donutscoreboard.API.DonutScoreboardProvider;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DonutScoreboardAPI as another plugin calls it through DonutScoreboardProvider. */
class ApiTest {
    @TempDir File folder;
    private TestServer server;
    private DonutScoreboardAPI api;
    private Player steve;
    private Player alex;

    @BeforeEach
    void start() throws Exception {
        // The arena file gives Alex a board different from the global one, so world-specific
        // results can be told apart.
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  title: Arena\n  lines:\n    a: one\n    b: two\n");
        server = TestServer.start(folder, "scoreboard.lines", TestServer.lines("a", "A", "b", "B", "c", "C"), "scoreboard.title", "Main");
        server.run("join Steve", "join Alex arena", "tick 3");
        api = DonutScoreboardProvider.get();
        steve = server.player("Steve");
        alex = server.player("Alex");
    }

    /**
     * Refreshes the player and advances a tick before reading the board, so API changes show up in
     * what is returned.
     */
    private List<String> shown(Player p) {
        api.refreshPlayer(p);
        server.run("tick 1");
        return server.board(p.getName());
    }

    @Test
    void overridesWinPlayerOverWorldOverGlobalAndTimedOnesExpire() {
        // Steve in world: slot 0 takes the global line, slot 1 the world line over the global one,
        // and slot 2 his own 40-tick line. Alex in arena sees the global lines over the arena
        // file's lines.
        api.setGlobalLine(0, "global0");
        api.setGlobalLine(1, "global1");
        api.setWorldLine("world", 1, "world1");
        api.setLine(steve, 2, "mine", 40);
        api.setGlobalTitle("G");
        assertEquals(List.of("G", "global0", "world1", "mine"), shown(steve));
        assertEquals(List.of("G", "global0", "global1"), shown(alex));
        // The world title lasts 20 ticks; the player title hides it until it is removed.
        api.setWorldTitle("world", "W", 20);
        api.setTitle(steve, "P");
        assertEquals("P", shown(steve).get(0));
        api.removeTitle(steve);
        assertEquals("W", shown(steve).get(0));
        // After 40 ticks both the 20-tick world title and the 40-tick player line have expired, so
        // slot 2 falls back to the configured C.
        server.run("tick 40");
        assertEquals(List.of("G", "global0", "world1", "C"), shown(steve));
        api.removeGlobalTitle();
        api.clearWorldLines("world");
        api.removeGlobalLine(0);
        assertEquals(List.of("Main", "A", "global1", "C"), shown(steve));
        // Clearing the global lines also drops the timed one set just before.
        api.setGlobalLine(0, "brief", 10);
        api.clearGlobalLines();
        assertEquals("A", shown(steve).get(1));
        // Each set is undone by its matching remove or clear, so both boards end up showing only
        // their configured lines.
        api.setLine(steve, 0, "x");
        api.removeLine(steve, 0);
        api.setWorldLine("arena", 0, "a0", 5);
        api.removeWorldLine("arena", 0);
        api.setWorldTitle("arena", "T");
        api.removeWorldTitle("arena");
        api.setLine(steve, 1, "y");
        api.clearLines(steve);
        assertEquals(List.of("Main", "A", "B", "C"), shown(steve));
        assertEquals(List.of("Arena", "one", "two"), shown(alex));
    }

    @Test
    void visibilityShowHideToggleAndHideForAWhile() throws Exception {
        api.hideScoreboard(steve);
        server.run("tick 1");
        assertFalse(api.isVisible(steve));
        assertEquals(List.of(), server.board("Steve"));
        api.showScoreboard(steve);
        server.run("tick 1");
        assertEquals(4, server.board("Steve").size());
        api.toggleVisibility(steve);
        server.run("tick 1");
        assertEquals(List.of(), server.board("Steve"));
        // Toggling saves the hidden player's id to toggles.dat at once, and toggling back empties
        // the file.
        assertEquals(steve.getUniqueId() + "\n", server.read("toggles.dat"));
        api.toggleVisibility(steve);
        assertEquals("", server.read("toggles.dat"));
        // A 30-tick hide still holds after 29 ticks and has ended by tick 31.
        api.hideScoreboardTemp(alex, 30);
        server.run("tick 29");
        assertEquals(List.of(), server.board("Alex"));
        server.run("tick 2");
        assertEquals(3, server.board("Alex").size());
    }

    @Test
    void refreshOneAndAll() throws Exception {
        // The config is changed on disk and both reload steps are run, so refreshAll has new text
        // to show.
        server.write("config.yml", server.read("config.yml").replace("a: A", "a: Z"));
        server.plugin().reloadConfig();
        server.plugin().getSettingsManager().loadSettings();
        api.refreshAll();
        server.run("tick 1");
        assertEquals("Z", server.board("Steve").get(1));
        api.setLine(steve, 0, "now");
        api.refreshPlayer(steve);
        server.run("tick 1");
        assertEquals("now", server.board("Steve").get(1));
    }

    @Test
    void keyallCountdownDurationAndExecuteSettings() throws Exception {
        // Setting the duration also sets the countdown to it and saves keyall-duration to
        // config.yml.
        api.setKeyallDuration(120);
        assertEquals(120, api.getKeyallCountdown());
        assertEquals(120, YamlConfiguration.loadConfiguration(server.dataFile("config.yml")).getInt("keyall-duration", 0));
        // A duration of 0 is raised to 1.
        api.setKeyallDuration(0);
        assertEquals(1, api.getKeyallDuration());
        api.setKeyallDuration(120);
        // A countdown above the duration is capped at the duration, 500 to 120, and a negative one
        // is stored as 0.
        api.setKeyallCountdown(500);
        assertEquals(120, api.getKeyallCountdown());
        api.setKeyallCountdown(-5);
        assertEquals("0", server.read("keyall.dat"));
        // 65 seconds formats as "1m 5s".
        api.setKeyallCountdown(65);
        assertEquals("1m 5s", api.getKeyallFormatted());
        assertFalse(api.isKeyallExecuteEnabled());
        api.setKeyallExecuteEnabled(true);
        api.setKeyallExecuteCommands(List.of("crate giveall key 1"));
        assertEquals(List.of("crate giveall key 1"), api.getKeyallExecuteCommands());
        // The configured commands are dispatched on the next tick, and the countdown stays at 65.
        api.triggerKeyallNow();
        assertEquals("[dispatch] crate giveall key 1\n", server.run("tick 1"));
        assertEquals(65, api.getKeyallCountdown());
    }

    @Test
    void configuredLinesAndTitlesGlobalAndPerWorld() {
        assertEquals(List.of("A", "B", "C"), api.getLines());
        assertEquals("Main", api.getTitle());
        assertEquals(List.of("one", "two"), api.getWorldLines("arena"));
        assertEquals("Arena", api.getWorldTitle("arena"));
        // world_nether has no world file, so its lines and title fall back to the global ones.
        assertEquals(List.of("A", "B", "C"), api.getWorldLines("world_nether"));
        assertEquals("Main", api.getWorldTitle("world_nether"));
    }

    @Test
    void sequencesAndFlashesShowEachTextInTurn() {
        // The first text shows at once and each text lasts 10 ticks; after the last one the
        // configured title returns.
        api.playTitleSequence(steve, List.of("one", "two"), 10);
        assertEquals("one", server.board("Steve").get(0));
        server.run("tick 10");
        assertEquals("two", server.board("Steve").get(0));
        server.run("tick 10");
        assertEquals("Main", server.board("Steve").get(0));
        // Line slot 1 is board index 2; after 5 ticks "y" shows, and after 10 the configured B is
        // back.
        api.playLineSequence(steve, 1, List.of("x", "y"), 5);
        server.run("tick 5");
        assertEquals("y", server.board("Steve").get(2));
        server.run("tick 5");
        assertEquals("B", server.board("Steve").get(2));
        // With 2, 10 and 4, FLASH shows from tick 0 to 4 and again from tick 10 to 14, with the
        // title back in between.
        api.flashTitle(steve, "FLASH", 2, 10, 4);
        assertEquals("FLASH", server.board("Steve").get(0));
        server.run("tick 4");
        assertEquals("Main", server.board("Steve").get(0));
        server.run("tick 6");
        assertEquals("FLASH", server.board("Steve").get(0));
        server.run("tick 4");
        assertEquals("Main", server.board("Steve").get(0));
        api.flashLine(alex, 0, "!", 1, 10, 3);
        assertEquals("!", server.board("Alex").get(1));
        server.run("tick 3");
        assertEquals("one", server.board("Alex").get(1));
    }

    @Test
    void randomAndChosenPlayersByFilter() {
        // Eve is in world_nether, lacks the view permission and is hidden, which sets her apart
        // under each filter.
        server.run("join Eve world_nether", "perm Eve donutscoreboard.view false", "tick 3");
        Player eve = server.player("Eve");
        api.hideScoreboard(eve);
        server.run("tick 1");
        assertEquals(Set.of(steve, alex, eve), Set.copyOf(api.resolveFilter(ALL_ONLINE, null)));
        assertEquals(Set.of(steve, alex), Set.copyOf(api.resolveFilter(VIEWERS_ONLY, null)));
        assertEquals(Set.of(eve), Set.copyOf(api.resolveFilter(WITHOUT_PERMISSION, null)));
        assertEquals(Set.of(steve, eve), Set.copyOf(api.resolveFilter(IN_WORLDS, List.of("world", "world_nether"))));
        assertEquals(Set.of(alex), Set.copyOf(api.resolveFilter(IN_CUSTOM_WORLDS, null)));
        // Only Alex is in a world with its own file, so the random pick can only land on him.
        api.setLineForRandomPlayer(0, "lucky", 0, IN_CUSTOM_WORLDS, null);
        assertEquals("lucky", api.getActiveOverrideLine(alex, 0));
        // Of the listed worlds only Steve is in "world", so he gets the 20-tick title, and it is
        // gone after 20 ticks.
        api.setTitleForRandomPlayer("Winner", 20, IN_WORLDS, List.of("world"));
        assertEquals("Winner", api.getActiveTitle(steve));
        server.run("tick 20");
        assertEquals("Main", api.getActiveTitle(steve));
        // No player matches "nowhere", so nothing is set; Steve's empty slot 0 afterwards shows
        // this.
        api.setLineForRandomPlayer(0, "nobody", 0, IN_WORLDS, List.of("nowhere"));
        api.setLineForPlayers(List.of(steve, eve), 1, "both", 0);
        api.setTitleForPlayers(List.of(eve), "E", 0);
        assertEquals("both", api.getActiveOverrideLine(eve, 1));
        assertNull(api.getActiveOverrideLine(steve, 0));
        assertTrue(api.hasPlayerOverride(eve));
    }

    @Test
    void queriesSetLinesAndClearing() {
        // Steve's two lines fill slots 0 and 1, and the global line fills slot 2 below them.
        api.setLines(steve, List.of("1", "2"));
        api.setLines(alex, List.of("a"), 10);
        api.setWorldTitle("arena", "W");
        api.setGlobalLine(2, "g");
        assertEquals(List.of("Main", "1", "2", "g"), shown(steve));
        assertEquals("2", api.getActiveOverrideLine(steve, 1));
        assertEquals("g", api.getActiveOverrideLine(steve, 2));
        // The world title override is on arena, so Steve in world still has the configured title.
        assertEquals("Main", api.getActiveTitle(steve));
        assertTrue(api.hasWorldOverride("arena"));
        assertFalse(api.hasWorldOverride("world"));
        assertTrue(api.hasGlobalOverride());
        // Both sides are sorted into TreeSets, so only the ids count, not their order.
        assertEquals(new TreeSet<>(Set.of(steve.getUniqueId(), alex.getUniqueId())), new TreeSet<>(api.getAllOnlineViewers()));
        // Alex's lines were set for 10 ticks, so after 10 ticks he has no player override left.
        server.run("tick 10");
        assertFalse(api.hasPlayerOverride(alex));
        api.clearAllPlayerOverrides(steve);
        assertFalse(api.hasPlayerOverride(steve));
        api.setLine(alex, 0, "z");
        // clearAllOverrides clears the global, world and player levels together.
        api.clearAllOverrides();
        assertFalse(api.hasGlobalOverride() || api.hasWorldOverride("arena") || api.hasPlayerOverride(alex));
    }

    @Test
    void providerIsAvailableOnlyWhileEnabled() {
        assertTrue(DonutScoreboardProvider.isAvailable());
        // While the plugin is disabled the provider reports it unavailable, and get throws
        // IllegalStateException. Once re-enabled, get returns the plugin itself.
        Bukkit.getPluginManager().disablePlugin(server.plugin());
        assertFalse(DonutScoreboardProvider.isAvailable());
        assertThrows(IllegalStateException.class, DonutScoreboardProvider::get);
        Bukkit.getPluginManager().enablePlugin(server.plugin());
        assertEquals(server.plugin(), DonutScoreboardProvider.get());
    }
}
