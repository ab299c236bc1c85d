// Stand-in for Bukkit's World: the stand-in server's one world, whose ground keeps the items
// dropped on it; each drop is printed, as the players would see it fall.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {

    private final List<ItemStack> ground = new ArrayList<>();

    /**
     * Returns nothing, unlike Bukkit's dropped Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        ground.add(new ItemStack(item));
        System.out.println("[world] dropped " + ChatColor.stripColor(item.toString()));
    }

    /** Host: the items lying on the ground. */
    public List<ItemStack> getGround() {
        return ground;
    }
}
