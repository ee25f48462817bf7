/*
 * Checks what goes into sidebar text. This covers built-in tokens, PlaceholderAPI placeholders,
 * animation frames, per-line conditions, permission groups, world files, score numbers, and the
 * build and refresh events that can change the lines.
 */
package com.beltevio.donutscoreboard;

import static com.beltevio.donutscoreboard.TestServer.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltevio.donutscoreboard.API.Events.DonutScoreboardBuildEvent;
import com.beltevio.donutscoreboard.API.Events.DonutScoreboardRefreshEvent;

import java.io.File;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SidebarContentTest {
    @TempDir File folder;

    @Test
    void tokensAndPlaceholderApiAreReplaced() throws Exception {
        // A 90-second duration shows as 1m 30s.
        TestServer server = TestServer.start(folder, "keyall-duration", 90, "scoreboard.lines", lines(
                "a", "%kills%/%deaths%/%ping%/%playtime%", "b", "%keyall% %donutscoreboard_player%",
                "c", "%donutscoreboard_toggle_status% %money_balance% %nobody_here%"));
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "money"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            // Answers only balance and returns null for anything else.
            @Override public String onRequest(OfflinePlayer p, String params) { return params.equals("balance") ? "$5" : null; }
        }.register();
        // PLAY_ONE_MINUTE counts ticks: 90000 / 20 = 4500 s, shown as 1h 15m.
        server.run("join Steve", "stat Steve PLAYER_KILLS 12", "stat Steve DEATHS 3", "stat Steve PLAY_ONE_MINUTE 90000", "tick 3");
        // A placeholder nobody answers is left as typed.
        assertEquals(List.of("12/3/0/1h 15m", "1m 30s Steve", "&a&lON $5 %nobody_here%"), server.board("Steve").subList(1, 4));
    }

    @Test
    void animationFramesAdvanceWithTheirInterval() throws Exception {
        // Blink changes frame every 20 ticks between two frames.
        TestServer.put(folder, "animations.yml", "animations:\n  blink:\n    interval: 20\n    frames: [one, two]\n");
        TestServer server = TestServer.start(folder, "scoreboard.title", "{anim:blink}", "scoreboard.lines", lines("a", "{anim:blink}|{anim:gone}"));
        server.run("join Steve", "tick 3");
        // An animation that is not defined is shown with a trailing ? instead of a frame.
        assertEquals(List.of("one", "one|{anim:gone?}"), server.board("Steve"));
        server.run("tick 20");
        assertEquals(List.of("two", "two|{anim:gone?}"), server.board("Steve"));
    }

    @Test
    void lineConditionsShowOnlyLinesWhoseConditionHolds() throws Exception {
        // Conditions cover a permission, a world, number comparisons on a placeholder, text
        // equality, and a > comparison whose left side is not a number.
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines(
                "always", "always", "perm", "perm", "perm-condition", "permission:test.vip",
                "nether", "nether", "nether-condition", "world:world_nether",
                "kills", "kills", "kills-condition", "%kills% >= 10",
                "few", "few", "few-condition", "%kills% < 10",
                "name", "name", "name-condition", "%donutscoreboard_player% == Steve",
                "other", "other", "other-condition", "%donutscoreboard_player% != Steve",
                "text", "text", "text-condition", "abc > 5"));
        server.run("join Steve", "tick 3");
        // With no permission and 0 kills, only always, few and name pass. The board is the title
        // plus those three, four entries.
        assertEquals(List.of("always", "few", "name"), server.board("Steve").subList(1, 4));
        assertEquals(4, server.board("Steve").size());
        server.run("perm Steve test.vip true", "stat Steve PLAYER_KILLS 10", "tick 20");
        // At 10 kills, >= 10 holds and < 10 fails, so kills replaces few.
        assertEquals(List.of("always", "perm", "kills", "name"), server.board("Steve").subList(1, 5));
        server.run("move Steve world_nether", "tick 2");
        assertEquals(List.of("always", "perm", "nether", "kills", "name"), server.board("Steve").subList(1, 6));
    }

    @Test
    void groupIsChosenByExplicitPermissionAndPriority() throws Exception {
        // vip has no permission key and is picked by donutscoreboard.group.vip. mvp has priority 5
        // and needs test.mvp.
        TestServer.put(folder, "groups.yml", "groups:\n"
                + "  vip:\n    priority: 1\n    title: VIP\n    lines: {a: vip line}\n"
                + "  mvp:\n    priority: 5\n    permission: test.mvp\n    title: MVP\n    lines: {a: mvp line, b: second}\n");
        TestServer server = TestServer.start(folder);
        server.run("join Steve op", "perm Steve donutscoreboard.group.vip true", "tick 3");
        // The player is op yet gets vip, not mvp, so only explicitly set permissions select a
        // group.
        assertEquals(List.of("VIP", "vip line"), server.board("Steve"));
        server.run("perm Steve test.mvp true", "tick 20");
        // Holding both, the higher priority, 5, wins.
        assertEquals(List.of("MVP", "mvp line", "second"), server.board("Steve"));
        server.run("perm Steve test.mvp false", "perm Steve donutscoreboard.group.vip false", "tick 20");
        // With neither group, the default ten-entry board comes back.
        assertEquals(10, server.board("Steve").size());
    }

    @Test
    void worldFileGivesItsTitleAndLines() throws Exception {
        TestServer.put(folder, "custom_worlds/arena.yml", "scoreboard:\n  lines:\n    a: '&cFight %kills%'\n");
        TestServer server = TestServer.start(folder);
        server.run("join Steve arena", "tick 3");
        // A world file without a title uses the world name as the title.
        assertEquals(List.of("arena", "&cFight 0"), server.board("Steve"));
    }

    @Test
    void scoreNumbersShowOnlyWhenSetVisible() throws Exception {
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines("a", "A", "b", "B"));
        server.run("join Steve", "tick 3");
        assertEquals(List.of("A", "B"), server.board("Steve").subList(1, 3));
        server.run("cmd console dsb scoreboard-numbers enable", "tick 2");
        // Scores count down from the line count, two for A and one for B, and show after the text
        // once numbers are enabled.
        assertEquals(List.of("A  2", "B  1"), server.board("Steve").subList(1, 3));
    }

    @Test
    void buildAndRefreshListenersChangeTheLinesShown() throws Exception {
        TestServer server = TestServer.start(folder, "scoreboard.lines", lines("a", "A"));
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void onBuild(DonutScoreboardBuildEvent e) { e.getLines().add("built for " + e.getPlayer().getName()); }
            @EventHandler public void onRefresh(DonutScoreboardRefreshEvent e) { e.getLines().add(0, "top"); e.getLines().remove("A"); e.getLines().add("x"); }
        }, server.plugin());
        server.run("join Steve", "tick 3");
        // Line A is gone, and top appears, which only the refresh listener adds; so a refresh has
        // already run within three ticks of joining.
        assertEquals(List.of("top", "x"), server.board("Steve").subList(1, 3));
        // A line added on refresh alone does not fit the slots the build made, and is left out.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void onRefresh(DonutScoreboardRefreshEvent e) { e.getLines().add("only on refresh"); }
        }, server.plugin());
        server.run("tick 40");
        assertEquals(List.of("top", "x"), server.board("Steve").subList(1, 3));
    }
}
