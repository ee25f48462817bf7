// Stand-in (stubs/) for a command declared in a plugin's plugin.yml; the plugin executes it.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * No permission test comes before onCommand here; Bukkit's PluginCommand runs testPermission first
 * and stops if it fails.
 */
public class PluginCommand extends Command {
    private final JavaPlugin owner;

    public PluginCommand(String name, String description, String usage, List<String> aliases, JavaPlugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        if (!owner.onCommand(sender, this, commandLabel, args) && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> r = owner.isEnabled() ? owner.onTabComplete(sender, this, alias, args) : null;
        return r != null ? r : super.tabComplete(sender, alias, args);
    }
}
