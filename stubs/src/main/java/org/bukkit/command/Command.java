// Stand-in (stubs/) for Bukkit's Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * testPermissionSilent lets every sender through here, while Bukkit's Command checks the command's
 * permission node.
 */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    protected String description;
    protected String usageMessage;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        List<String> r = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) r.add(p.getName());
        return r;
    }

    public boolean testPermissionSilent(CommandSender target) { return true; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usageMessage; }
}
