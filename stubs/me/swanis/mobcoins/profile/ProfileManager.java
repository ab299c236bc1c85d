// Stand-in for SuperMobCoins' ProfileManager: one profile per player, kept in memory.
package me.swanis.mobcoins.profile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class ProfileManager {

    private final Map<UUID, Profile> profiles = new HashMap<>();

    public Profile getProfile(Player player) {
        return profiles.computeIfAbsent(player.getUniqueId(), uuid -> new Profile());
    }
}
