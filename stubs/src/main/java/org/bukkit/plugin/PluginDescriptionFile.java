// Stand-in (stubs/) for plugin.yml as the server reads it: name, version, main class, commands and
// permission defaults (permission names hold dots, so the file is read as plain maps).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<?, ?> commands;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Collections.emptyMap();
    }

    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> y = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // A missing key gives the text null; Bukkit rejects the file.
        name = String.valueOf(y.get("name"));
        version = String.valueOf(y.get("version"));
        main = String.valueOf(y.get("main"));
        commands = y.get("commands") instanceof Map ? (Map<?, ?>) y.get("commands") : Collections.emptyMap();
        if (y.get("permissions") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) y.get("permissions")).entrySet()) {
                Object def = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("default") : null;
                // Only default is read; Bukkit also reads children.
                permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(), def != null ? String.valueOf(def) : "op");
            }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    /** Each command's name with its settings (description, usage, aliases). */
    public Map<?, ?> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
