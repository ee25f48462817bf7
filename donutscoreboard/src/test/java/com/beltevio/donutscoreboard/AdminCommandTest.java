/*
 * Drives the plugin's admin command through TestServer's scripted actions ("join", "cmd", "tick",
 * "tab", "papi", "stat") and checks two things: the chat replies each sender gets, and the state
 * the command leaves behind. That state means the rendered board, the YAML files in the data
 * folder and the plugin's counters. Each test starts its own server in a fresh temporary folder,
 * with config overrides passed to start as key/value pairs and world files placed beforehand with
 * TestServer.put. Replies are compared as raw text, one "[sender] message" line each, with colour
 * codes left unexpanded. Board changes are read only after advancing at least one tick.
 */
package com.beltevio.donutscoreboard;

import static com.beltevio.donutscoreboard.TestServer.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /dsb subcommands, typed by the console and by players. */
class AdminCommandTest {
    /**
     * Fresh for each test and handed to TestServer.start, so files written by one test never leak
     * into another.
     */
    @TempDir File folder;

    /**
     * Loads the file from disk on every call, so assertions see what a command actually saved
     * rather than the plugin's in-memory config.
     */
    private YamlConfiguration file(TestServer server, String name) {
        return YamlConfiguration.loadConfiguration(server.dataFile(name));
    }

    @Test
    void helpListsAdminCommandsOnlyForAdmins() throws Exception {
        // Steve joins without op, so "dsb reload" only prints the player help without the admin
        // lines. Alex joins as op and gets the admin help through the full "donutscoreboard"
        // alias, and the console gets it for an unknown subcommand.
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true);
        server.run("join Steve", "join Alex op");
        String player = server.run("cmd Steve dsb reload");
        assertTrue(player.contains("[Steve] &7/sb enable &8- &7Show scoreboard"));
        assertFalse(player.contains("/dsb reload"));
        assertTrue(server.run("cmd Alex donutscoreboard").contains("[Alex] &7/dsb condition test &f<expression> &8- &7Test condition"));
        assertTrue(server.run("cmd console dsb nonsense").contains("[console] &7/dsb gui &8- &7Open GUI"));
    }

    @Test
    void reloadReadsEditedConfigAndResetRestoresTheBundledOne() throws Exception {
        // lines takes alternating keys and texts, here a single line stored under key "a".
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines("a", "old"));
        server.run("join Steve", "tick 3");
        // The config is edited on disk, not through the API, so the reload must reread the file;
        // the appended disabled-worlds entry does not touch Steve's world.
        server.write("config.yml", server.read("config.yml").replace("a: old", "a: new") + "disabled-worlds: [world_nether]\n");
        assertTrue(server.run("cmd console dsb reload", "tick 1").endsWith("[console] &aConfig reloaded.\n"));
        // Index 0 of a board is the title, so subList(1, 2) is the first line.
        assertEquals(List.of("new"), server.board("Steve").subList(1, 2));
        // A config holding only "enabled: true" is reported as broken and repaired, not as a plain
        // reload.
        server.write("config.yml", "enabled: true\n");
        assertTrue(server.run("cmd console dsb reload").startsWith("[console] &cConfig was broken and auto-repaired."));
        // Renaming the bundled "money:" key shows that reset rewrites the whole file: the key
        // comes back and the board returns to the bundled 10 entries.
        server.write("config.yml", server.read("config.yml").replace("money:", "cash:"));
        assertTrue(server.run("cmd console dsb reset", "tick 1").endsWith("[console] &aConfig has been reset.\n"));
        assertTrue(server.read("config.yml").contains("  money:"));
        assertEquals(10, server.board("Steve").size());
    }

    @Test
    void intervalIsCheckedSavedAndUsed() throws Exception {
        // The line shows the %kills% placeholder, so a changed statistic only appears once the
        // board is refreshed.
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines("k", "%kills%"));
        server.run("join Steve", "tick 3");
        // Out-of-range, non-numeric and missing values are each rejected with their own reply and
        // leave the interval unsaved.
        assertEquals("[console] &cMust be 1-60.\n", server.run("cmd console dsb interval 61"));
        assertEquals("[console] &cNot a number.\n", server.run("cmd console dsb interval x"));
        assertEquals("[console] &cUsage: /dsb interval <seconds>\n", server.run("cmd console dsb interval"));
        assertEquals("[console] &aRefresh rate set to 3s.\n", server.run("cmd console dsb interval 3"));
        assertEquals(3, file(server, "config.yml").getInt("update-interval", 0));
        // At 3 seconds the refresh runs every 60 ticks, so after 59 ticks the board still shows
        // the old 0 and the 60th tick shows 4.
        server.run("stat Steve PLAYER_KILLS 4", "tick 59");
        assertEquals("0", server.board("Steve").get(1));
        server.run("tick 1");
        assertEquals("4", server.board("Steve").get(1));
    }

    @Test
    void titleEditAndResetGlobalAndInAWorldWithItsOwnFile() throws Exception {
        // The arena world has its own file with its own title, so title commands sent from inside
        // arena edit that file instead of the main config.
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  title: Arena\n  lines:\n    a: one\n");
        TestServer server = TestServer.start(folder);
        server.run("join Steve arena op", "join Alex", "tick 3");
        // Only the first reply line is compared; the split keeps each newline, so the expected
        // text ends in "\n".
        assertEquals("[Steve] &aTitle updated.\n", server.run("cmd Steve dsb title edit &eBattle Arena").split("(?<=\n)")[0]);
        server.run("cmd console dsb title edit Main", "tick 1");
        // The console edit of the global title does not reach Steve, whose arena file keeps its
        // own title.
        assertEquals("&eBattle Arena", server.board("Steve").get(0));
        assertEquals("Main", server.board("Alex").get(0));
        assertEquals("&eBattle Arena", file(server, "custom_worlds/arena.yml").getString("scoreboard.title"));
        server.run("cmd Steve dsb title reset", "cmd console dsb title reset", "tick 1");
        // After the reset in arena, Steve's board shows the world name, while Alex's shows the
        // bundled global title again.
        assertEquals("arena", server.board("Steve").get(0));
        assertTrue(server.board("Alex").get(0).startsWith("&x&0&0&7&D&F&C&lD"));
        assertEquals("[console] &cUsage: /dsb title edit <text>\n", server.run("cmd console dsb title edit"));
    }

    @Test
    void lineActionsEditTheConfigAndTheWorldFile() throws Exception {
        // The arena file starts with a single line, so every line command Steve sends from arena
        // edits that file.
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  lines:\n    a: one\n");
        // The interval of 7 is not the bundled one; the last assertion uses it to show that line
        // reset leaves other settings alone.
        TestServer server = TestServer.start(folder, "update-interval", 7, "scoreboard.lines", lines("money", "cash", "b", "two", "c", "three"));
        server.run("join Steve arena op", "join Alex", "tick 3");
        // After the two adds the arena lines are one, second, third; swapping 1 with 3 gives
        // third, second, one.
        server.run("cmd Steve dsb line add second", "cmd Steve dsb line add third", "cmd Steve dsb line swap 1 with 3", "tick 1");
        assertEquals(List.of("third", "second", "one"), server.board("Steve").subList(1, 4));
        // Traced on third, second, one: editing 2 gives "&b2", emptying 1 blanks "third", and
        // deleting 3 drops "one". The board title is "arena" because the file sets none.
        server.run("cmd Steve dsb line edit 2 &b2", "cmd Steve dsb line empty 1", "cmd Steve dsb line delete 3", "tick 1");
        assertEquals(List.of("arena", "", "&b2"), server.board("Steve"));
        // The emptied line keeps its key "a" with an empty value, and the edited line is stored
        // under "line-2".
        assertEquals("{a=, line-2=&b2}", file(server, "custom_worlds/arena.yml").getConfigurationSection("scoreboard.lines").toMap().toString());
        // The console is in no world, so these edit the global lines money=cash, b=two and
        // c=three. The result is cash, &c2 and the bundled text a new line gets.
        server.run("cmd console dsb line set 2 &c2", "cmd console dsb line delete 3", "cmd console dsb line add", "tick 1");
        assertEquals(List.of("cash", "&c2", "&fYour text here"), server.board("Alex").subList(1, 4));
        assertEquals("[console] &aLine 1 reset to default.\n", server.run("cmd console dsb line reset 1"));
        assertEquals("[console] &cLine 2 has no default value.\n", server.run("cmd console dsb line reset 2"));
        assertEquals("[console] &cLine 9 doesn't exist.\n", server.run("cmd console dsb line delete 9"));
        assertEquals("[console] &cSame line.\n", server.run("cmd console dsb line swap 2 with 2"));
        assertEquals("[console] &cUsage: /dsb line edit <number> <text>\n", server.run("cmd console dsb line edit 1"));
        // Resetting lines from arena and from the console restores the arena file's board (5
        // entries) and the bundled global board (10 entries) separately.
        server.run("cmd Steve dsb line reset", "tick 1");
        assertEquals(5, server.board("Steve").size());
        server.run("cmd console dsb line reset", "tick 1");
        assertEquals(10, server.board("Alex").size());
        assertEquals(7, file(server, "config.yml").getInt("update-interval", 0));
    }

    @Test
    void keyallDurationAndTimeAreParsedAndChecked() throws Exception {
        TestServer server = TestServer.start(folder);
        // "2h 30m" is saved as seconds: 2·3600 + 30·60 = 9000.
        assertEquals("[console] &aDuration set to 2h 30m.\n", server.run("cmd console dsb keyall duration 2h 30m"));
        assertEquals(9000, file(server, "config.yml").getInt("keyall-duration", 0));
        // With the duration set to 1d, a countdown of 86400 seconds is exactly the limit and is
        // accepted; only the second reply line is compared.
        assertEquals("[console] &aTime set to 1d.\n", server.run("cmd console dsb keyall duration 1d", "cmd console dsb keyall time set 86400").split("\n")[1] + "\n");
        assertEquals("[console] &cMore than duration.\n", server.run("cmd console dsb keyall time set 2d"));
        assertEquals("[console] &cNot valid. Use: 30m, 2h, 1d, etc.\n", server.run("cmd console dsb keyall duration soon"));
        // Changing the duration also restarts the countdown at the new length, 600 seconds.
        server.run("cmd console dsb keyall duration 10m");
        assertEquals(600, server.plugin().getKeyallCountdown());
        server.run("cmd console dsb keyall time set 90");
        assertEquals("90", server.read("keyall.dat"));
        // 20 ticks take one second off the countdown, 90 to 89.
        server.run("tick 20");
        assertEquals(89, server.plugin().getKeyallCountdown());
        // Resetting the time starts the countdown again from the duration and saves it to
        // keyall.dat.
        server.run("cmd console dsb keyall time reset");
        assertEquals("600", server.read("keyall.dat"));
    }

    @Test
    void worldAndAutoWorldSwitchBoardsOffAndOn() throws Exception {
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  lines:\n    a: one\n");
        // The bundled world_nether matches the "*_nether" pattern, so it counts as auto-disabled
        // without being listed in disabled-worlds.
        TestServer server = TestServer.start(folder, "auto-disable-worlds", List.of("*_nether"));
        server.run("join Steve", "join Alex arena", "tick 3");
        // Disabling a world clears the board of a player already in it, after one tick.
        assertEquals("[console] &aDisabled in world.\n", server.run("cmd console dsb world disable world", "tick 1"));
        assertEquals(List.of(), server.board("Steve"));
        assertEquals(List.of("world"), file(server, "config.yml").getStringList("disabled-worlds"));
        assertTrue(server.run("cmd console dsb world list").contains("[console] &7- &fworld &x&F&F&0&0&0&0[disabled]\n"
                + "[console] &7- &fworld_nether &x&F&F&7&7&0&0[auto-disabled]\n"));
        assertEquals("[console] &cAlready disabled.\n", server.run("cmd console dsb world disable world"));
        assertEquals("[console] &cNot found.\n", server.run("cmd console dsb world enable nowhere"));
        server.run("cmd console dsb world enable world", "tick 1");
        assertEquals(10, server.board("Steve").size());
        // A pattern turns boards off at once in every world it matches, here arena for Alex.
        assertEquals("[console] &aPattern 'arena*' added.\n", server.run("cmd console dsb auto-world add arena*", "tick 1"));
        assertEquals(List.of(), server.board("Alex"));
        assertEquals("[console] &x&0&0&7&D&F&C&lAuto-Disable Patterns:\n[console] &7- &f*_nether\n[console] &7- &farena*\n",
                server.run("cmd console dsb auto-world list"));
        server.run("cmd console dsb auto-world remove arena*", "tick 1");
        // Removing the pattern brings Alex's board back from the arena file, titled with the world
        // name.
        assertEquals(List.of("arena", "one"), server.board("Alex"));
        assertEquals(List.of("*_nether"), file(server, "config.yml").getStringList("auto-disable-worlds"));
        assertEquals("[console] &cPattern not found.\n", server.run("cmd console dsb auto-world remove arena*"));
    }

    @Test
    void animationPreviewIntervalAndDelete() throws Exception {
        TestServer server = TestServer.start(folder);
        // The preview uses the bundled "footer" animation, with its interval in ticks and one
        // frame shown with placeholders unresolved.
        assertEquals("[console] &x&0&0&7&D&F&C&lAnimation: &ffooter &8| &7Interval: &f20 &8| &7Frame: &7NA East &7(&x&0&0&A&6&F&F%ping%ms&7)\n",
                server.run("cmd console dsb animation preview footer"));
        assertEquals("[console] &aInterval for 'footer' set to 5 ticks.\n", server.run("cmd console dsb animation interval footer 5"));
        assertEquals(5, file(server, "animations.yml").getInt("animations.footer.interval", 0));
        // An interval of 0 is rejected; 1 is the lowest allowed.
        assertEquals("[console] &cMust be at least 1.\n", server.run("cmd console dsb animation interval footer 0"));
        assertEquals("[console] &aAnimation 'footer' deleted.\n", server.run("cmd console dsb animation delete footer"));
        assertEquals("[console] &cAnimation 'footer' not found.\n", server.run("cmd console dsb animation preview footer"));
        // Deleting an animation removes its whole section from animations.yml, not just its
        // frames.
        assertFalse(file(server, "animations.yml").contains("animations.footer"));
    }

    @Test
    void styleAndTogglePlaceholderRewriteTheConfig() throws Exception {
        TestServer server = TestServer.start(folder);
        // The new style has a 6-entry board whose title shows the player's name; the old style
        // gives 11 entries.
        server.run("join Steve", "tick 3", "cmd console dsb style new", "tick 1");
        assertEquals("Steve", server.board("Steve").get(0));
        assertEquals(6, server.board("Steve").size());
        server.run("cmd console dsb style old", "tick 1");
        assertEquals(11, server.board("Steve").size());
        assertEquals("[console] &cUsage: /dsb style <new|old>\n", server.run("cmd console dsb style odd"));
        // The toggle-placeholder formats are saved to the config, and the papi placeholder shows
        // the "on" text for Steve, whose board is visible.
        server.run("cmd console dsb toggle-placeholder set-true &2YES", "cmd console dsb toggle-placeholder set-false &4NO");
        assertEquals("[papi] &2YES\n", server.run("papi Steve %donutscoreboard_toggle_status%"));
        assertEquals("&4NO", file(server, "config.yml").getString("toggle-placeholder.format-off"));
    }

    @Test
    void exportAndImportBringBackFilesHiddenPlayersAndCountdown() throws Exception {
        // Toggling must be enabled for Steve's "sb" command to hide his board, giving the export a
        // hidden player to carry.
        TestServer server = TestServer.start(folder, "toggle.command-enabled", true);
        // 200 ticks is 10 seconds, so the exported countdown is 100 − 10 = 90.
        server.run("join Steve", "tick 3", "cmd Steve sb", "cmd console dsb keyall time set 100", "tick 200");
        String created = server.run("cmd console dsb export create");
        // The zip name is cut out of the reply, from "export-" up to and including ".zip".
        String zip = created.substring(created.indexOf("export-"), created.indexOf(".zip") + 4);
        assertTrue(server.run("cmd console dsb export list").contains("[console] &7- &f" + zip));
        // State changed after the export: Steve visible again, countdown 50, and an added line,
        // which gives 11 entries.
        server.run("cmd Steve sb", "cmd console dsb keyall time set 50", "cmd console dsb line add extra", "tick 2");
        assertEquals(11, server.board("Steve").size());
        // The import brings back the exported hidden player, countdown and config, undoing each
        // change made after the export.
        assertTrue(server.run("cmd console dsb import " + zip).contains("[console] &aImport successful. Reloading..."));
        assertTrue(server.plugin().getHiddenPlayers().contains(server.player("Steve").getUniqueId()));
        assertEquals(90, server.plugin().getKeyallCountdown());
        server.plugin().getSettingsManager().saveToggles();
        assertEquals(server.player("Steve").getUniqueId() + "\n", server.read("toggles.dat"));
        assertFalse(server.read("config.yml").contains("extra"));
        assertTrue(server.run("cmd console dsb import missing").endsWith("[console] &cFailed to import: missing\n"));
        // A zip whose config.yml is not valid YAML must fail to import and leave the current
        // config.yml byte for byte as it was.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(server.dataFile("exports/broken.zip")))) {
            out.putNextEntry(new ZipEntry("config.yml"));
            out.write("scoreboard: [\n".getBytes());
        }
        String config = server.read("config.yml");
        assertTrue(server.run("cmd console dsb import broken").endsWith("[console] &cFailed to import: broken\n"));
        assertEquals(config, server.read("config.yml"));
        // Completing "ex" offers only exports whose names start with it, so broken.zip is left
        // out.
        assertEquals("[tab] [" + zip + "]\n", server.run("tab console dsb import ex"));
    }

    @Test
    void debugAndConditionTestReportForPlayers() throws Exception {
        // The "b-condition" key puts a condition on line b, which shows only while %kills% is
        // above 1.
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines("a", "A", "b", "B", "b-condition", "%kills% > 1"));
        // Alex has 5 kills, so debug reports both lines visible out of 2.
        server.run("join Steve op", "join Alex", "stat Alex PLAYER_KILLS 5", "tick 3");
        String debug = server.run("cmd Steve dsb debug Alex");
        assertTrue(debug.contains("[Steve] &7Lines: &f2&7/&f2 &7(visible/total)\n[Steve]   &f[1] &7A\n[Steve]   &f[2] &7B\n"));
        assertTrue(debug.contains("[Steve] &7World: &fworld\n[Steve] &7Group: &fnone\n"));
        assertEquals("[Steve] &cPlayer not found.\n", server.run("cmd Steve dsb debug Nobody").split("(?<=\n)")[0]);
        assertEquals("[console] &cOnly players can use this command.\n", server.run("cmd console dsb debug Alex"));
        // The expression is evaluated for the sender, Steve, who has 0 kills, so ">= 1" is false.
        assertEquals("[Steve] &x&0&0&7&D&F&C&lCondition Test:\n[Steve] &7Expression: &f%kills% >= 1\n[Steve] &7Result: &c&lFALSE\n",
                server.run("cmd Steve dsb condition test %kills% >= 1"));
        assertTrue(server.run("cmd Steve dsb condition test world:world").contains("&a&lTRUE"));
    }

    @Test
    void tabCompletionOffersWhatEachArgumentTakes() throws Exception {
        // The arena file has two lines, so line-number completion for Steve in arena offers 1 and
        // 2.
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  lines:\n    a: one\n    b: two\n");
        TestServer server = TestServer.start(folder, "disabled-worlds", List.of("world_nether"));
        server.run("join Steve arena op", "join Bob");
        assertEquals("[tab] [reload, reset]\n", server.run("tab console dsb re"));
        // Bob is not an op and gets no suggestions at any depth.
        assertEquals("[tab] []\n", server.run("tab Bob dsb "));
        assertEquals("[tab] []\n", server.run("tab Bob dsb line "));
        assertEquals("[tab] [edit, empty]\n", server.run("tab console dsb line e"));
        assertEquals("[tab] [1, 2]\n", server.run("tab Steve dsb line delete "));
        // After a line number, "set" suggests that line's current text.
        assertEquals("[tab] [two]\n", server.run("tab Steve dsb line set 2 "));
        assertEquals("[tab] [with]\n", server.run("tab Steve dsb line swap 1 "));
        assertEquals("[tab] [world_nether]\n", server.run("tab console dsb world enable "));
        // Disable suggests only worlds not already disabled, so world_nether from disabled-worlds
        // is left out.
        assertEquals("[tab] [world, world_the_end, arena]\n", server.run("tab console dsb world disable "));
        assertEquals("[tab] [footer]\n", server.run("tab console dsb animation preview "));
        // Player names are matched by prefix, so "b" finds Bob.
        assertEquals("[tab] [Bob]\n", server.run("tab console dsb debug b"));
        assertEquals("[tab] [set, reset]\n", server.run("tab console dsb keyall time "));
        assertEquals("[tab] [auto-world]\n", server.run("tab console dsb au"));
        assertEquals("[tab] [add, remove, list]\n", server.run("tab console dsb auto-world "));
    }
}
