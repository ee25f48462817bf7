// Stand-in (stubs/) for Bukkit's ItemMeta.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class ItemMeta {
    private String displayName = "";
    private List<String> lore = new ArrayList<>();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name == null ? "" : name; }
    /**
     * An item with no lore gives an empty list here, where Bukkit gives null.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }

    public ItemMeta copy() {
        ItemMeta m = new ItemMeta();
        m.displayName = displayName;
        m.lore = new ArrayList<>(lore);
        return m;
    }
}
