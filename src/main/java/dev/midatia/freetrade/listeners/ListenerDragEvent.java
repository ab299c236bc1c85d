/*
 * Mirrors items that a trading player drags in their trade window into the partner's open window,
 * then refreshes both grids. A drag is handled only when the player has an entry in the shared
 * confirmation map. The partner is found through the trade tracking map, and each copied item
 * lands five slots further along in the partner's top inventory.
 */
package dev.midatia.freetrade.listeners;

import dev.midatia.freetrade.FreeTrade;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ListenerDragEvent implements Listener {

    private final FreeTrade plugin;
    public ListenerDragEvent(FreeTrade plugin) {
        this.plugin = plugin;
    }

    private File langfile;
    private FileConfiguration lang;
    private File userdatafile;
    private FileConfiguration userdata;

    /**
     * Reloads the plugin config, then reads lang.yml and userdata.yml from the plugin's data
     * folder into the fields above.
     */
    public void reloadFiles() {
        plugin.reloadConfig();
        langfile = new File(plugin.getDataFolder(), "lang.yml");
        lang = YamlConfiguration.loadConfiguration(langfile);
        userdatafile = new File(plugin.getDataFolder(), "userdata.yml");
        userdata = YamlConfiguration.loadConfiguration(userdatafile);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Player player = (Player) e.getWhoClicked();
        // Players with no confirmation entry are not in a trade, so their drags are ignored.
        if (!plugin.getVariables().getConfirmationMap().containsKey(player)) { return; }
        HashMap<Player, Player> trackingMap = plugin.getVariables().getTradeTrackingMap();
        // Index 2 of the returned array is the trading partner of the given player.
        Player[] playerArray = plugin.utils().determineRequesterReceiver(trackingMap, null, null, null, player);
        Player other = playerArray[2];
        Inventory otherInv = other.getOpenInventory().getTopInventory();

        // Copy the dragged items into the other player's trade window, shifted by 5 slots
        Map<Integer, ItemStack> changedItems = e.getNewItems();
        for (Integer key : changedItems.keySet()) {
            // Slots above 30 are not mirrored; a drag into slot 3, for example, is written to slot
            // 8 of the partner's window.
            if (key > 30) { continue; }
            otherInv.setItem(key + 5, changedItems.get(key));
        }
        plugin.utils().updateGrid(player, e.getInventory(), otherInv);
    }


}
