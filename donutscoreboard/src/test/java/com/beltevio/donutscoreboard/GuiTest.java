/*
 * Drives the /dsb gui menus the way an operator would. Setup opens the main menu for an op player.
 * Each test then presses slots through click() and checks three things: the chat output, the
 * sidebar, and config.yml as saved on disk. Where a button asks for text, the next chat line is
 * taken as the answer. After that answer the menu is opened again with the command before the next
 * click.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /dsb gui menus, clicked by an operator; clicks closer than 250 ms apart are dropped by design. */
class GuiTest {
    /**
     * JUnit gives each test a fresh folder, and the plugin's data folder lives under it, so config
     * edits made by one test never reach another.
     */
    @TempDir File folder;
    private TestServer server;

    @BeforeEach
    void openMainMenu() throws Exception {
        // Two lines, A and B, under a title make the board three entries long. Later checks rely
        // on that size and on entry 1 being line A.
        server = TestServer.start(folder, "scoreboard.lines", TestServer.lines("a", "A", "b", "B"));
        // Three ticks are enough for the board to be built after join with the bundled join delay;
        // every test here relies on that.
        server.run("join Steve op", "tick 3");
        // The main menu is checked before any test clicks, so a failure here points at opening the
        // menu rather than at a button.
        assertTrue(server.run("cmd Steve dsb gui", "tick 1").contains("[Steve menu] DonutScoreboard\n  10: LIME_CONCRETE &a&lRELOAD [&fReload config]\n"));
    }

    /**
     * Sleeps 260 ms, just over the 250 ms gap the menu drops, so back-to-back clicks all count.
     * The click's output is kept and then joined with the output of the following lines, because
     * each run() clears the buffer first.
     */
    private String click(int slot, String... then) throws InterruptedException {
        Thread.sleep(260);
        String out = server.run("click Steve " + slot);
        return out + server.run(then);
    }

    /**
     * Loads config.yml from disk on every call, so assertions see what the plugin saved rather
     * than what it holds in memory.
     */
    private YamlConfiguration config() { return YamlConfiguration.loadConfiguration(server.dataFile("config.yml")); }

    @Test
    void mainMenuReloadsResetsAndTakesTitleAndIntervalByChat() throws Exception {
        // Changes line a's text on disk behind the plugin. Only the reload button can bring
        // "Edited" onto board entry 1.
        server.write("config.yml", server.read("config.yml").replace("a: A", "a: Edited"));
        assertTrue(click(10, "tick 1").contains("[Steve] &aConfig reloaded."));
        assertEquals("Edited", server.board("Steve").get(1));
        // Slot 30 asks for the title, and the chat answer becomes board entry 0.
        assertTrue(click(30, "chat Steve &dMine", "tick 3").contains("[Steve] &7Type the new title.\n"));
        assertEquals("&dMine", server.board("Steve").get(0));
        server.run("cmd Steve dsb gui", "tick 1");
        // Slot 32 takes the update interval by chat, and the typed 7 is saved as update-interval.
        click(32, "chat Steve 7", "tick 3");
        assertEquals(7, config().getInt("update-interval", 0));
        server.run("cmd Steve dsb gui", "tick 1");
        // Slot 16 resets the config to the bundled one: a title plus nine lines, ten entries in
        // all.
        assertTrue(click(16, "tick 1").contains("[Steve] &aConfig has been reset."));
        assertEquals(10, server.board("Steve").size());
    }

    @Test
    void keyallMenuSetsTimeAndDurationByChatResetsAndTogglesExecute() throws Exception {
        // Slot 12 of the main menu opens the keyall submenu. There, 10 sets the time, 12 the
        // duration, 14 resets the countdown and 16 opens the execute menu.
        assertTrue(click(12, "tick 1").contains("[Steve menu] Keyall Configuration"));
        assertTrue(click(12, "chat Steve 2h", "tick 3").contains("[Steve] &aDuration set to 2h."));
        // A typed 90m is shown back as 1h 30m and stored as 90 × 60 = 5400 seconds.
        assertTrue(click(10, "chat Steve 90m", "tick 3").contains("[Steve] &aTime set to 1h 30m."));
        assertEquals(5400, server.plugin().getKeyallCountdown());
        // Text that is not a duration is refused with a message.
        assertTrue(click(10, "chat Steve soon", "tick 3").contains("[Steve] &cNot valid."));
        click(14);
        // The reset sets the countdown to the 2h duration, 2 × 3600 = 7200 seconds, and keyall.dat
        // holds that number of seconds.
        assertEquals("7200", server.read("keyall.dat"));
        assertTrue(click(16, "tick 1").contains("[Steve menu] Keyall Execute"));
        // Slots 10, 12, 14 and 16 of the execute menu are the enabled, action bar, title and sound
        // toggles. One click each leaves all four on in config.yml.
        click(10, "tick 1");
        click(12, "tick 1");
        click(14, "tick 1");
        assertTrue(click(16, "tick 1").contains("  16: LIME_DYE &f&lSound [&aON]"));
        assertEquals(List.of(true, true, true, true), List.of(config().getBoolean("keyall-execute.enabled", false),
                config().getBoolean("keyall-execute.notify.actionbar-enabled", false),
                config().getBoolean("keyall-execute.notify.title-enabled", false),
                config().getBoolean("keyall-execute.notify.sound-enabled", false)));
        // The plugin's in-memory flag follows the saved one without a reload.
        assertTrue(server.plugin().isKeyallExecuteEnabled());
        // Slot 18 goes back from the execute menu to the keyall submenu.
        assertTrue(click(18, "tick 1").contains("[Steve menu] Keyall Configuration"));
    }

    @Test
    void worldsMenuDisablesAndEnablesTheTypedWorld() throws Exception {
        // Slot 14 of the main menu opens the worlds menu. There, 14 disables the typed world and
        // 12 enables it.
        click(14, "tick 1");
        assertTrue(click(14, "chat Steve world", "tick 3").contains("[Steve] &aDisabled in world."));
        // Disabling the world the player stands in clears the sidebar at once.
        assertEquals(List.of(), server.board("Steve"));
        assertTrue(click(12, "chat Steve world", "tick 3").contains("[Steve] &aEnabled in world."));
        assertEquals(3, server.board("Steve").size());
        // After enabling, disabled-worlds is empty again, so the world is removed from the list,
        // not kept as an entry.
        assertEquals(List.of(), config().getStringList("disabled-worlds"));
    }

    @Test
    void lineEditorAddsSuggestsEditDeletesClearsAndResets() throws Exception {
        // Slot 28 opens the line editor. There, 10 adds, 12 edits, 14 deletes, 16 clears and 22
        // resets.
        click(28, "tick 1");
        click(10, "chat Steve &aNew", "tick 3");
        assertEquals(List.of("A", "B", "&aNew"), server.board("Steve").subList(1, 4));
        assertTrue(click(12, "chat Steve 2", "tick 3").contains("(click: SUGGEST_COMMAND /donutscoreboard line edit 2 B)"));
        server.run("cmd Steve dsb gui", "tick 1");
        click(28, "tick 1");
        click(14, "chat Steve 1", "tick 3");
        click(16, "chat Steve 1", "tick 3");
        assertEquals(List.of("", "&aNew"), server.board("Steve").subList(1, 3));
        click(22, "tick 1");
        // The reset brings back the bundled ten entries.
        assertEquals(10, server.board("Steve").size());
    }

    @Test
    void settingsMenuTogglesCommandDefaultOnAndThePlugin() throws Exception {
        // Slot 34 opens settings. There, 10 toggles the sb command, 12 toggles default-on and 14
        // toggles the whole plugin.
        click(34, "tick 1");
        click(10, "tick 1");
        click(12, "tick 1");
        assertTrue(config().getBoolean("toggle.command-enabled", false));
        assertFalse(config().getBoolean("toggle.default-on", true));
        click(14, "tick 1");
        // Turning the plugin off clears the sidebar and saves enabled as false.
        assertEquals(List.of(), server.board("Steve"));
        assertFalse(config().getBoolean("enabled", true));
        // While the plugin is off, these commands still change the config but show no board.
        server.run("cmd Steve dsb line add more", "cmd Steve dsb title edit Off", "cmd Steve dsb reload", "tick 3");
        assertEquals(List.of(), server.board("Steve"));
        server.run("cmd Steve dsb gui", "tick 1");
        click(34, "tick 1");
        click(14, "tick 1");
        // Turning the plugin back on shows the title and line changes made while it was off.
        assertEquals(List.of("Off", "A", "B", "more"), server.board("Steve"));
    }

    @Test
    void clickInThePlayersOwnInventoryOrWithoutAdminRightsDoesNothing() throws Exception {
        // Gives slot 16 of the player's own inventory an item, the same number as the reset
        // button. A click matched by slot number alone would then act.
        server.player("Steve").getInventory().setItem(16, new ItemStack(Material.STONE));
        server.write("config.yml", server.read("config.yml").replace("a: A", "a: Edited"));
        // 45 + 7 is counted past the menu's slots into the player's own inventory. The empty
        // output shows nothing ran.
        assertEquals("", click(45 + 7, "tick 1"));
        server.run("perm Steve donutscoreboard.admin false");
        // Without donutscoreboard.admin the reset button at 16 prints nothing.
        assertEquals("", click(16, "tick 1"));
        // The hand edit is still on disk, so no reset was written.
        assertEquals("Edited", YamlConfiguration.loadConfiguration(server.dataFile("config.yml")).getString("scoreboard.lines.a"));
    }
}
