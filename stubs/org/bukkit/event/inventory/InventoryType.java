// Stand-in for Bukkit's InventoryType: only the anvil, with its default size and title.
package org.bukkit.event.inventory;

public enum InventoryType {
    ANVIL(3, "Repair");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }
}
