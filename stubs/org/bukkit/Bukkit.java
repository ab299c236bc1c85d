// Stand-in for Bukkit's static entry point: the one server and its inventory factory.
package org.bukkit;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    static void setServer(Server server) {
        Bukkit.server = server;
    }

    /**
     * Ignores owner, unlike Bukkit, where it becomes the inventory's holder.
     */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }

    public static Inventory createInventory(Object owner, InventoryType type) {
        return new Inventory(type.getDefaultSize(), type.getDefaultTitle());
    }
}
