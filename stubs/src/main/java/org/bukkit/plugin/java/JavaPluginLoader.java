// Stand-in (stubs/) for the server's plugin loader: reads plugin.yml from a plugin jar (or, for tests,
// a classes folder), makes the main class, gives it its data folder and registers its commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    public static JavaPlugin load(Server server, File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(source + " has no plugin.yml");
        PluginDescriptionFile description;
        try (Reader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(r);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        add(server, plugin, description, loader);
        for (Map.Entry<?, ?> e : description.getCommands().entrySet()) {
            Map<?, ?> c = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Collections.emptyMap();
            List<String> aliases = new ArrayList<>();
            if (c.get("aliases") instanceof List) for (Object a : (List<?>) c.get("aliases")) aliases.add(String.valueOf(a));
            else if (c.get("aliases") != null) aliases.add(String.valueOf(c.get("aliases")));
            // Only description, usage and aliases are read; Bukkit also applies a command's
            // permission and permission-message.
            server.getCommandMap().register(description.getName(), new PluginCommand(String.valueOf(e.getKey()),
                    c.get("description") != null ? String.valueOf(c.get("description")) : "",
                    c.get("usage") != null ? String.valueOf(c.get("usage")) : "", aliases, plugin));
        }
        return plugin;
    }

    /** Gives a plugin its description and data folder and adds it to the server's plugin list. */
    public static void add(Server server, JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(description, new File(server.getPluginsFolder(), description.getName()), loader);
        server.getPluginManager().addPlugin(plugin);
    }
}
