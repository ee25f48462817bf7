// Stand-in (stubs/) for an online player: permissions, statistics, scoreboard, inventory and what the
// player is shown (chat, action bar, title, sound, menus), which is printed as "[name ...] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The player here has no real position, so getLocation gives an empty Location. Chat, titles,
 * sounds and menus go to the server's printed output instead of a client. getSidebar and
 * printSidebar exist only in this class.
 */
public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Inventory inventory = new Inventory(null, 36, "Inventory");
    private World world;
    private boolean online = true;
    private Scoreboard scoreboard;
    private InventoryView openView;

    public Player(Server server, String name, World world, boolean op) {
        this.server = server;
        this.name = name;
        // Offline-mode servers derive the UUID from the name, so it is the same after a restart.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.op = op;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public Location getLocation() { return new Location(); }
    /** A player on this machine's own console connection has no network delay. */
    public int getPing() { return 0; }
    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    /**
     * Negative values are stored here; Bukkit's setStatistic rejects them with
     * IllegalArgumentException.
     */
    public void setStatistic(Statistic statistic, int value) { statistics.put(statistic, value); }
    public Inventory getInventory() { return inventory; }

    /** An explicit value, else the plugin.yml default, else operators only. */
    @Override
    public boolean hasPermission(String node) {
        String n = node.toLowerCase();
        Boolean set = permissions.get(n);
        if (set != null) return set;
        Boolean def = server.getPluginManager().getPermissionDefault(n, op);
        return def != null ? def : op;
    }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> r = new HashSet<>();
        for (Map.Entry<String, Boolean> e : permissions.entrySet()) r.add(new PermissionAttachmentInfo(e.getKey(), e.getValue()));
        for (String node : server.getPluginManager().getDefaultPermissions(op))
            if (!permissions.containsKey(node)) r.add(new PermissionAttachmentInfo(node, true));
        return r;
    }

    @Override public void sendMessage(String message) { show("", message); }
    public void sendActionBar(String message) { show(" action bar", message); }
    /**
     * The fade and stay times are ignored here; Bukkit applies them to the title.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { show(" title", title + " | " + subtitle); }
    /**
     * Only the sound's name is printed; location, volume and pitch are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { show(" sound", sound.name()); }

    private void show(String channel, String text) { server.print("[" + name + channel + "] " + text); }

    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /** The sidebar as the client draws it: the title, then each line by score, highest first. */
    public List<String> getSidebar() {
        List<String> r = new ArrayList<>();
        Objective o = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return r;
        r.add(o.getDisplayName());
        List<Score> scores = new ArrayList<>(o.getScores());
        scores.sort((a, b) -> Integer.compare(b.getScore(), a.getScore()));
        for (Score s : scores) {
            Team t = scoreboard.getEntryTeam(s.getEntry());
            String entry = s.getEntry().replaceAll("\u00A7.", "").isEmpty() ? "" : s.getEntry();
            String line = (t != null ? t.getPrefix() : "") + entry + (t != null ? t.getSuffix() : "");
            r.add(s.isBlank() ? line : line + "  " + s.getScore());
        }
        return r;
    }

    public void printSidebar() {
        List<String> lines = getSidebar();
        if (lines.isEmpty()) { show(" board", "(no sidebar)"); return; }
        show(" board", lines.get(0));
        for (String l : lines.subList(1, lines.size())) server.print("  " + l);
    }

    /**
     * Neither this nor closeInventory fires InventoryOpenEvent or InventoryCloseEvent, which Paper
     * fires.
     */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(this, top, inventory);
        show(" menu", top.getTitle());
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null) server.print("  " + i + ": " + item);
        }
        return openView;
    }

    public InventoryView getOpenInventory() { return openView; }

    public void closeInventory() {
        if (openView != null) show(" menu", "closed");
        openView = null;
    }

    public Spigot spigot() { return new Spigot(); }

    /** Chat components: the text, then what a click does. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            for (BaseComponent c : components) {
                ClickEvent click = c.getClickEvent();
                show("", c.toLegacyText() + (click != null ? " (click: " + click.getAction() + " " + click.getValue() + ")" : ""));
            }
        }
    }
}
