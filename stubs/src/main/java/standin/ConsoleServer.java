// Stand-in (stubs/) console server: loads a plugin jar as a Paper server does (PlaceholderAPI present,
// bStats switched off as on an offline server) and takes typed lines, printing what each player sees.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPluginLoader;

public class ConsoleServer {
    public static final String LINES = "join <player> [world] [op] | quit <player> | move <player> <world> | "
            + "perm <player> <node> <true|false> | stat <player> <STATISTIC> <value> | cmd <player|console> <command line> | "
            + "tab <player|console> <command line> | chat <player> <text> | click <player> <slot> | tick [n] | "
            + "board <player> | papi <player> <text> | stop";

    private final Server server;

    /** Starts a server in folder with the plugin from a jar (or a classes folder) and enables it. */
    public ConsoleServer(File folder, File plugin, PrintStream out) throws Exception {
        server = new Server(folder, out);
        File bStats = new File(server.getPluginsFolder(), "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.write(bStats.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
        JavaPluginLoader.add(server, new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6",
                PlaceholderAPIPlugin.class.getName()), new URLClassLoader(new URL[0]));
        JavaPluginLoader.load(server, plugin);
        for (Plugin p : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(p);
    }

    public Server getServer() { return server; }

    /** Disables the plugins, last loaded first. */
    public void stop() {
        List<Plugin> plugins = server.getPluginManager().getPlugins();
        Collections.reverse(plugins);
        for (Plugin p : plugins) server.getPluginManager().disablePlugin(p);
    }

    /** Runs one console line; false once the line is stop. */
    public boolean run(String line) {
        String[] w = line.stripLeading().split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "join": {
                List<String> opts = new ArrayList<>(Arrays.asList(rest.isEmpty() ? new String[0] : rest.split(" ")));
                boolean op = opts.remove("op");
                server.join(w[1], opts.isEmpty() ? "world" : opts.get(0), op);
                break;
            }
            case "tick": server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1); break;
            case "stop": stop(); return false;
            case "cmd": case "tab": {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(w[1]);
                if (sender == null) break;
                String command = rest.startsWith("/") ? rest.substring(1) : rest;
                if (w[0].equals("cmd")) server.dispatchCommand(sender, command);
                else server.print("[tab] " + server.getCommandMap().tabComplete(sender, command));
                break;
            }
            default: {
                Player p = w.length > 1 ? player(w[1]) : null;
                if (p != null) runForPlayer(p, w[0], rest);
                else if (w.length < 2) server.print("Lines: " + LINES);
            }
        }
        return true;
    }

    private void runForPlayer(Player p, String verb, String rest) {
        String[] a = rest.split(" ");
        switch (verb) {
            case "quit": server.quit(p); break;
            case "move": server.move(p, rest); break;
            case "perm": p.setPermission(a[0], Boolean.parseBoolean(a[1])); break;
            case "stat": p.setStatistic(Statistic.valueOf(a[0]), Integer.parseInt(a[1])); break;
            case "board": p.printSidebar(); break;
            case "papi": server.print("[papi] " + PlaceholderAPI.setPlaceholders(p, rest)); break;
            case "chat": {
                AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, rest);
                server.getPluginManager().callEvent(e);
                // Unlike Paper, this stub always broadcasts the original text to every online
                // player. It ignores any message, format or recipient changes a listener made to
                // the event.
                if (!e.isCancelled()) for (Player other : server.getOnlinePlayers()) other.sendMessage("<" + p.getName() + "> " + rest);
                break;
            }
            case "click":
                if (p.getOpenInventory() == null) server.print(p.getName() + " has no menu open");
                else server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(a[0])));
                break;
            default: server.print("Lines: " + LINES);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) server.print("No player " + name + " is online");
        return p;
    }

    /** java -jar paper-standin-server.jar <plugin jar> [server folder]; then type lines (stop ends). */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: java -jar paper-standin-server.jar <plugin jar> [server folder]");
            return;
        }
        ConsoleServer console = new ConsoleServer(new File(args.length > 1 ? args[1] : "server"), new File(args[0]), System.out);
        console.getServer().print("Ready. Lines: " + LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            console.getServer().print("> " + line);
            if (!console.run(line)) return;
        }
        console.stop();
    }
}
