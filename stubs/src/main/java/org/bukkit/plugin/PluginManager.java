// Stand-in (stubs/) for Bukkit's plugin manager: plugins by name, their enabling and disabling,
// @EventHandler methods called by priority, and the permission defaults plugin.yml declares.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        permissionDefaults.putAll(plugin.getDescription().getPermissionDefaults());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, where Bukkit also takes
        // public inherited ones, and a bad signature is skipped silently where Bukkit logs it.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            // Any handler whose parameter type matches is called, so one taking an abstract type
            // such as PlayerEvent gets all its subclasses, while Bukkit refuses to register a
            // handler for a type without getHandlerList.
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin) || plugin.isEnabled()) return;
        server.log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion(), null);
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plugin's event handlers and scheduled tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin) || !plugin.isEnabled()) return;
        server.log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin.getName(), null);
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** What plugin.yml's default gives this player for the node; null if no plugin declares it. */
    public Boolean getPermissionDefault(String node, boolean op) {
        String def = permissionDefaults.get(node);
        if (def == null) return null;
        switch (def.toLowerCase()) {
            case "true": return true;
            case "false": return false;
            case "not op": case "!op": return !op;
            default: return op;
        }
    }

    public List<String> getDefaultPermissions(boolean op) {
        List<String> r = new ArrayList<>();
        for (String node : permissionDefaults.keySet()) if (getPermissionDefault(node, op)) r.add(node);
        return r;
    }
}
