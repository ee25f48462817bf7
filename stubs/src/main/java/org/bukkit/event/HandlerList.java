// Stand-in (stubs/) for Bukkit's HandlerList; the stand-in PluginManager keeps the handlers themselves.
package org.bukkit.event;

public class HandlerList {
}
