/*
 * With the bundled config, a joining player sees the bundled title, nine lines, a money balance of
 * 0 and a keyall of 1h three ticks after joining.
 */
package com.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir File folder;

    @Test
    void joiningPlayerSeesConfiguredBoardAfterJoinDelay() throws Exception {
        TestServer server = TestServer.start(folder);
        server.run("join Steve", "tick 3");
        List<String> board = server.board("Steve");
        assertEquals("&x&0&0&7&D&F&C&lD&x&0&0&8&8&F&C&lo&x&0&0&9&2&F&C&ln&x&0&0&9&D&F&C&lu&x&0&0&A&8&F&C&lt"
                + "&x&0&0&B&3&F&C&l S&x&0&0&B&D&F&C&lM&x&0&0&C&8&F&C&lP", board.get(0));
        // The first entry is the title, so nine of the entries are lines.
        assertEquals(9, board.size() - 1);
        assertEquals("&f&x&0&0&F&F&0&0&l$ &fMoney &x&0&0&F&F&0&00", board.get(2));
        assertEquals("&f&x&0&0&A&6&F&F⏛ &fKeyall &x&0&0&A&6&F&F1h", board.get(6));
    }
}
