/*
 * Ends a trade when one of its players quits. If both players had confirmed, the pending countdown
 * task is cancelled first, then shared close handling runs and the partner's window is closed.
 */
package dev.midatia.freetrade.listeners;

import dev.midatia.freetrade.FreeTrade;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ListenerQuitEvent implements Listener {

    private final FreeTrade plugin;
    public ListenerQuitEvent(FreeTrade plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // Players with no confirmation entry are not trading, so their quit is ignored.
        if (!plugin.getVariables().getConfirmationMap().containsKey(player)) { return; }
        HashMap<Player, Player> trackingMap = plugin.getVariables().getTradeTrackingMap();
        Player[] playerArray = plugin.utils().determineRequesterReceiver(trackingMap, null, null, null, player);
        Player requester = playerArray[0];
        Player receiver = playerArray[1];
        Player other = playerArray[2];

        // A quit during the countdown stops it, so the trade is not settled.
        HashMap<Player, Boolean> confirmationMap = plugin.getVariables().getConfirmationMap();
        // Both flags being true means the countdown has started. Its task id is looked up by the
        // requester, so that key is used whichever player left.
        if (confirmationMap.get(player) && confirmationMap.get(other)) plugin.getServer().getScheduler().cancelTask(plugin.getListenerClickEvent().removeConfirmTradeCountdown(requester));
        plugin.utils().preInventoryClose(requester, receiver, other, player);
        other.closeInventory();
    }

}
