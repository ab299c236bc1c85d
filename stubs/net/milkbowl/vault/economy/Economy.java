// Stand-in for Vault's Economy: balances kept in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /** The host's part: what an economy plug-in's admin command sets. */
    public void setBalance(Player player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    /**
     * Returns a boolean here, unlike Vault's Economy, whose withdrawPlayer and depositPlayer
     * return an EconomyResponse.
     */
    public boolean withdrawPlayer(Player player, double amount) {
        if (amount < 0 || getBalance(player) < amount) {
            return false;
        }
        setBalance(player, getBalance(player) - amount);
        return true;
    }

    public boolean depositPlayer(Player player, double amount) {
        if (amount < 0) {
            return false;
        }
        setBalance(player, getBalance(player) + amount);
        return true;
    }

    public String format(double amount) {
        return String.format(Locale.ROOT, "$%.2f", amount);
    }
}
