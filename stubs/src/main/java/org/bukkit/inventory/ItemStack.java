// Stand-in (stubs/) for Bukkit's ItemStack: a material with a display name and lore.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    /**
     * This gives a meta even for AIR, where Bukkit gives null.
     */
    public ItemMeta getItemMeta() { return meta.copy(); }
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta.copy();
        return true;
    }

    @Override
    public String toString() {
        String name = meta.getDisplayName();
        return type + (name.isEmpty() ? "" : " " + name) + (meta.getLore().isEmpty() ? "" : " " + meta.getLore());
    }
}
