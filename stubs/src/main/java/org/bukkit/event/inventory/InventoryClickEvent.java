// Stand-in (stubs/) for Bukkit's InventoryClickEvent: a click on a raw slot of the open view, where the
// slots of the top inventory come first and the clicker's own inventory after them.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public Player getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        // A click outside the window (a negative slot) gives the top inventory here; Bukkit gives
        // null.
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    /** The slot within the clicked inventory; the player's own rows come before the hotbar. */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int off = rawSlot - top;
        return off < 27 ? off + 9 : off - 27;
    }

    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
