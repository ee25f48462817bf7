package com.beltevio.donutscoreboard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.ConsoleServer;

/**
 * The stand-in console server with the plugin from the build's classes, fed lines as an owner types
 * them; the output of each run is returned with colour codes shown as '&'.
 */
final class TestServer {
    static final File CLASSES;

    static {
        try {
            // The folder or jar the plugin classes came from; it holds the bundled config.yml and
            // is what the server loads.
            CLASSES = new File(DonutScoreboard.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    final File folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private ConsoleServer console;

    private TestServer(File folder) throws Exception {
        this.folder = folder;
        start();
    }

    /** Starts with the bundled config.yml, the update check pointed nowhere, and the given settings. */
    static TestServer start(File folder, Object... keyValues) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = Files.newInputStream(new File(CLASSES, "config.yml").toPath())) {
            config.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        config.set("update-check-url", "");
        // Settings come in key, value pairs and override the bundled ones; an odd count or a
        // non-String key throws.
        for (int i = 0; i < keyValues.length; i += 2) config.set((String) keyValues[i], keyValues[i + 1]);
        // Saved before the server starts, so the plugin reads it when enabling.
        config.save(new File(folder, "plugins/DonutScoreboard/config.yml"));
        return new TestServer(folder);
    }

    /** Writes a file into the plugin's data folder before the server starts. */
    static void put(File folder, String name, String text) throws IOException {
        File f = new File(folder, "plugins/DonutScoreboard/" + name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Line keys and texts, in order, for a scoreboard.lines setting. */
    static java.util.Map<String, String> lines(String... keyTexts) {
        // Insertion order is kept, since key order is the order lines appear.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyTexts.length; i += 2) m.put(keyTexts[i], keyTexts[i + 1]);
        return m;
    }

    private void start() throws Exception {
        console = new ConsoleServer(folder, CLASSES, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** Stops the server and starts it again on the same folder. */
    void restart() throws Exception {
        // The same folder is reused, so data files like toggles.dat survive restart.
        console.stop();
        start();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        // Cleared first, so only this call's output is returned.
        bytes.reset();
        for (String line : lines) console.run(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    DonutScoreboard plugin() { return (DonutScoreboard) console.getServer().getPluginManager().getPlugin("DonutScoreboard"); }

    Player player(String name) { return console.getServer().getPlayer(name); }

    /** The sidebar's title then its lines, with colour codes shown as '&'. */
    List<String> board(String name) { return player(name).getSidebar().stream().map(l -> l.replace('\u00A7', '&')).toList(); }

    File dataFile(String name) { return new File(folder, "plugins/DonutScoreboard/" + name); }

    String read(String name) throws IOException { return Files.readString(dataFile(name).toPath()); }

    /**
     * Also usable while running; LifecycleTest writes keyall.dat between disable and enable.
     */
    void write(String name, String text) throws IOException { put(folder, name, text); }
}
