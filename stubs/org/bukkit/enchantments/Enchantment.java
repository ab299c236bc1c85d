// Stand-in for Bukkit's Enchantment: the one the trade menu uses to make an icon glow.
package org.bukkit.enchantments;

public enum Enchantment {
    DAMAGE_ALL
}
