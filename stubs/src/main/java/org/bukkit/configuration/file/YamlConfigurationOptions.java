// Stand-in (stubs/) for Bukkit's YAML options: a header comment, and copying defaults into the values.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;
    String header;

    YamlConfigurationOptions(YamlConfiguration config) { this.config = config; }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        // Copies once, now; Bukkit keeps a flag that later defaults also follow.
        if (value) config.copyDefaults();
        return this;
    }
}
