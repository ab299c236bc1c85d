// Stand-in for Bukkit's InventoryAction: what a click does, as a client works it out.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}
