// Stand-in (stubs/) for the Paper server: worlds, online players, plugins, scheduler, commands and
// scoreboards, printing what each player sees on the console (colour codes shown with '&').
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.StandInScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Unlike Paper, where Server is an interface, this class runs in-process: join, quit, move and
 * tick drive it in place of clients and game ticks, and print sends what players see to the given
 * stream.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    /** A server whose plugins/ folder lies under folder; it becomes the one Bukkit answers for. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String w : new String[] {"world", "world_nether", "world_the_end"}) getOrCreateWorld(w);
        Bukkit.setServer(this);
    }

    /**
     * The name, versions and offline mode are fixed here, whereas a real server reports its own
     * build and reads online mode from server.properties.
     */
    public String getName() { return "Paper"; }
    public String getVersion() { return "git-Paper-standin (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public boolean getOnlineMode() { return false; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /**
     * Only an exact, case-insensitive name matches here; Bukkit's getPlayer(String) also accepts a
     * unique name prefix.
     */
    public Player getPlayer(String name) { return name == null ? null : players.get(name.toLowerCase()); }

    public World getWorld(String name) { return worlds.get(name); }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** Worlds are made when first named, as a server with that world folder would load it. */
    public World getOrCreateWorld(String name) { return worlds.computeIfAbsent(name, n -> new World(this, n)); }

    public StandInScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public SimpleCommandMap getCommandMap() { return commandMap; }

    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    /** Runs a command line for the sender; a line that no command takes is printed as [dispatch]. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        print("[dispatch] " + commandLine);
        return false;
    }

    public Player join(String name, String world, boolean op) {
        Player p = new Player(this, name, getOrCreateWorld(world), op);
        players.put(name.toLowerCase(), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase());
        p.setOnline(false);
    }

    public void move(Player p, String world) {
        p.setWorld(getOrCreateWorld(world));
        pluginManager.callEvent(new PlayerChangedWorldEvent(p));
    }

    public void tick(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }

    public void print(String line) { out.println(line.replace(ChatColor.COLOR_CHAR, '&')); }

    public void log(Level level, String message, Throwable thrown) {
        print("[" + level.getName() + "] " + message);
        if (thrown != null) thrown.printStackTrace(out);
    }
}
