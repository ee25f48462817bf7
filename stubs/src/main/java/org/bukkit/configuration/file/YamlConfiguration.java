// Stand-in (stubs/) for Bukkit's YamlConfiguration, reading and writing YAML through SnakeYAML in key order.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() { return options; }

    void copyDefaults() {
        for (Map.Entry<String, Object> e : defaults.entrySet()) if (!isSet(e.getKey())) set(e.getKey(), e.getValue());
    }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setAllowUnicode(true);
        d.setWidth(Integer.MAX_VALUE);
        d.setSplitLines(false);
        LoaderOptions l = new LoaderOptions();
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        StringBuilder sb = new StringBuilder();
        if (options.header != null) for (String line : options.header.split("\n")) sb.append("# ").append(line).append('\n');
        Map<String, Object> values = toMap();
        if (!values.isEmpty()) sb.append(yaml().dump(values));
        return sb.toString();
    }

    /** Replaces the values with those of the YAML text; text that is not a YAML mapping throws. */
    public void load(Reader reader) {
        // Comment lines are dropped on load; Bukkit keeps the file's header.
        Object root = yaml().load(reader);
        map.clear();
        if (root == null) return;
        // Bukkit throws the checked InvalidConfigurationException here and for bad YAML; this stub
        // throws unchecked ones.
        if (!(root instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** Replaces the values with those of the file; a missing file or one that is not YAML throws. */
    public void load(File file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(r);
        }
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            Bukkit.getServer().log(java.util.logging.Level.SEVERE, "Cannot load " + file + ": " + e.getMessage(), null);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            Bukkit.getServer().log(java.util.logging.Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage(), null);
        }
        return c;
    }
}
