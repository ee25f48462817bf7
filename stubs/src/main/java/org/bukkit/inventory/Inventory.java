// Stand-in (stubs/) for a Bukkit inventory: numbered slots holding items, and the title its view shows.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    /**
     * The holder is not kept, unlike Bukkit's inventories.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item; }
    public String getTitle() { return title; }
}
