// Stand-in (stubs/) for the server's command map: labels, aliases and "prefix:label" forms.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    /** A label that is taken keeps its first command; "prefix:label" always reaches this one. */
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase();
        knownCommands.put(fallbackPrefix.toLowerCase() + ":" + label, command);
        for (String alias : command.getAliases()) knownCommands.putIfAbsent(alias.toLowerCase(), command);
        return knownCommands.putIfAbsent(label, command) == null;
    }

    public Command getCommand(String label) { return knownCommands.get(label.toLowerCase()); }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command target = parts.length == 0 ? null : getCommand(parts[0]);
        if (target == null) return false;
        try {
            target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }

    /** Completes the last word of a partly typed line whose command the sender may see. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        List<String> parts = new ArrayList<>(Arrays.asList(commandLine.split(" ", -1)));
        Command target = getCommand(parts.remove(0));
        if (target == null || parts.isEmpty() || !target.testPermissionSilent(sender)) return Collections.emptyList();
        return target.tabComplete(sender, commandLine.split(" ")[0], parts.toArray(new String[0]));
    }
}
