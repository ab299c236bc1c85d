/*
 * Shows a player an anvil and reports what they click in it. The constructor registers the event
 * listener at once; setSlot fills the item map; open builds a new anvil inventory from that map
 * and shows it. The listener reacts only to this GUI's player and to the exact inventory made by
 * the latest open. A click on slot 0, 1 or 2 goes to the handler, whose event flags then decide
 * whether to close the anvil and stop listening. Closing the anvil or quitting always stops
 * listening.
 */
package dev.midatia.freetrade.utils;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * An anvil the player types a text into. Clicks in it are cancelled and handed to the handler
 * with the clicked slot and the clicked item's name; afterwards the anvil closes and the GUI
 * stops listening unless the handler says otherwise.
 */
public class AnvilGUI {

    /**
     * The numbers are the anvil's raw top slots: 0 and 1 are the inputs, 2 is the output.
     */
    public enum AnvilSlot {
        INPUT_LEFT(0), INPUT_RIGHT(1), OUTPUT(2);

        private final int slot;

        AnvilSlot(int slot) {
            this.slot = slot;
        }

        /**
         * Returns null for any raw slot other than 0 to 2, such as the player's own inventory
         * below the anvil. The click handler uses that null to ignore those clicks.
         */
        public static AnvilSlot bySlot(int slot) {
            for (AnvilSlot anvilSlot : values()) {
                if (anvilSlot.slot == slot) {
                    return anvilSlot;
                }
            }
            return null;
        }
    }

    public interface AnvilClickEventHandler {
        void onAnvilClick(AnvilClickEvent event);
    }

    /**
     * Both flags start true, so a handler that sets neither gets the anvil closed and the listener
     * removed.
     */
    public class AnvilClickEvent {
        private final AnvilSlot slot;
        private final String name;
        private boolean close = true;
        private boolean destroy = true;

        public AnvilClickEvent(AnvilSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public AnvilSlot getSlot() { return slot; }
        public String getName() { return name; }
        public boolean getWillClose() { return close; }
        public void setWillClose(boolean close) { this.close = close; }
        public boolean getWillDestroy() { return destroy; }
        public void setWillDestroy(boolean destroy) { this.destroy = destroy; }
    }

    private final Player player;
    private final Map<AnvilSlot, ItemStack> items = new EnumMap<>(AnvilSlot.class);
    private final Listener listener;
    /**
     * Stays null until open is called. Each open replaces it, so events from an earlier anvil no
     * longer match.
     */
    private Inventory inv;

    public AnvilGUI(Plugin plugin, Player player, final AnvilClickEventHandler handler) {
        this.player = player;
        this.listener = new Listener() {
            @EventHandler
            public void onInventoryClick(InventoryClickEvent event) {
                if (event.getWhoClicked() == AnvilGUI.this.player && event.getInventory() == inv) {
                    // Every click in this anvil is cancelled, including clicks outside slots 0 to
                    // 2, so no item can be moved.
                    event.setCancelled(true);
                    AnvilSlot slot = AnvilSlot.bySlot(event.getRawSlot());
                    if (slot != null) {
                        ItemStack item = event.getCurrentItem();
                        // Stays empty when the slot has no item, the item has no meta, or the meta
                        // has no display name.
                        String name = "";
                        if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                            name = item.getItemMeta().getDisplayName();
                        }
                        AnvilClickEvent clickEvent = new AnvilClickEvent(slot, name);
                        handler.onAnvilClick(clickEvent);
                        // The handler has already run, so it can change these flags before they
                        // are read.
                        if (clickEvent.getWillClose()) {
                            event.getWhoClicked().closeInventory();
                        }
                        if (clickEvent.getWillDestroy()) {
                            destroy();
                        }
                    }
                }
            }

            @EventHandler
            public void onInventoryClose(InventoryCloseEvent event) {
                if (event.getPlayer() == AnvilGUI.this.player && event.getInventory() == inv) {
                    destroy();
                }
            }

            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                if (event.getPlayer() == AnvilGUI.this.player) {
                    destroy();
                }
            }
        };
        // Registration happens here rather than in open. A GUI that is built but never opened
        // keeps listening until destroy or a quit.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    public void setSlot(AnvilSlot slot, ItemStack item) {
        items.put(slot, item);
    }

    public void open() {
        // The inventory has no holder. Items are copied in slot order because EnumMap iterates in
        // declaration order.
        inv = Bukkit.createInventory(null, InventoryType.ANVIL);
        for (Map.Entry<AnvilSlot, ItemStack> entry : items.entrySet()) {
            inv.setItem(entry.getKey().slot, entry.getValue());
        }
        player.openInventory(inv);
    }

    public void destroy() {
        // Removes this listener from every handler list. The item map and inventory are kept.
        HandlerList.unregisterAll(listener);
    }
}
