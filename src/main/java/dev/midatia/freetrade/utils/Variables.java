/*
 * Holds the plugin's shared trade state, keyed by Player: who trades with whom, each player's
 * confirmation flag, offered items and offered currency, plus a list of players used for anvil
 * clicks. The getters hand out the live collections, so listeners read and change the same
 * objects.
 */
package dev.midatia.freetrade.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Variables {

    private HashMap<Player, Player> TradeTrackingMap = new HashMap<>();
    private HashMap<Player, Player> ReverseTradeTrackingMap = new HashMap<>();
    private HashMap<Player, Boolean> ConfirmationMap = new HashMap<>();
    private HashMap<Player, List<ItemStack>> OfferedItemsMap = new HashMap<>();
    private HashMap<Player, HashMap<String, String>> OfferedCurrencyMap = new HashMap<>();
    private ArrayList<Player> AnvilClickTrack = new ArrayList<>();


    public HashMap<Player, Player> getTradeTrackingMap() { return TradeTrackingMap; }
    public HashMap<Player, Player> getReverseTradeTrackingMap() { return ReverseTradeTrackingMap; }
    public HashMap<Player, Boolean> getConfirmationMap() { return ConfirmationMap; }
    public HashMap<Player, List<ItemStack>> getOfferedItemsMap() { return OfferedItemsMap; }
    public HashMap<Player, HashMap<String, String>> getOfferedCurrencyMap() { return OfferedCurrencyMap; }
    public ArrayList<Player> getAnvilClickTrack() { return AnvilClickTrack; }


    /**
     * Records the pair in both directions so a lookup works from either side; requester A and
     * receiver B give A→B in the forward map and B→A in the reverse map.
     */
    public void setTradeTracker(Player requester, Player receiver) {
        TradeTrackingMap.put(requester, receiver);
        ReverseTradeTrackingMap.put(receiver, requester);
    }
    /**
     * Uses the two-argument remove, so an entry is dropped only while it still maps to the given
     * partner.
     */
    public void removeTradeTracker(Player requester, Player receiver) {
        TradeTrackingMap.remove(requester, receiver);
        ReverseTradeTrackingMap.remove(receiver, requester);
    }
    public void setConfirmationMap(Player player, boolean input) { ConfirmationMap.put(player, input); }
    public void setOfferedItemsMap(Player player, List<ItemStack> input) { OfferedItemsMap.put(player, input); }
    public void setOfferedCurrencyMap(Player player, HashMap<String, String> input) { OfferedCurrencyMap.put(player, input); }
    /**
     * Appends without checking, so the same player can be listed more than once.
     */
    public void setAnvilClickTrack(Player input) { AnvilClickTrack.add(input); }

}
