// Stand-in for Bukkit's InventoryView: what a player has open, the top inventory over the
// player's own 36 slots, with the stack on the cursor. Raw slots count the top first.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

    private final Player player;
    private final Inventory top;
    private ItemStack cursor;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public String getTitle() {
        return top.getTitle();
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.getAmount() <= 0 ? null : item;
    }

    public int countSlots() {
        return top.getSize() + getBottomInventory().getSize();
    }

    /**
     * Unlike Bukkit, which puts the hotbar at 0 to 8, this only subtracts the top's size.
     */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    private Inventory inventoryOf(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public ItemStack getItem(int rawSlot) {
        return inventoryOf(rawSlot).getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        inventoryOf(rawSlot).setItem(convertSlot(rawSlot), item);
    }
}
