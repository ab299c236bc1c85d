// Stand-in for Bukkit's InventoryDragEvent: the cursor stack spread over raw slots.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent {

    private final InventoryView view;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /**
     * getNewItems hands back this map itself, where Bukkit's is unmodifiable.
     */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.newItems = newItems;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }

    /** Raw slot to the stack that slot holds once the drag is applied. */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
