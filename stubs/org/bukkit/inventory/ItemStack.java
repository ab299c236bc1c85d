// Stand-in for Bukkit's ItemStack: type, data value, amount, meta and enchantments. Meta is
// handed out and stored as copies, and two stacks are equal when all five are.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private final short durability;
    private int amount;
    private ItemMeta meta;
    /**
     * Enchantments sit in this map apart from the meta, so getItemMeta never shows them; Bukkit
     * keeps them in the stack's meta.
     */
    private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount, stack.durability);
        setItemMeta(stack.meta);
        enchantments.putAll(stack.enchantments);
    }

    public Material getType() {
        return type;
    }

    public short getDurability() {
        return durability;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        // Never null here, while Bukkit gives null for a type with no meta, such as air.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public void setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer level = enchantments.remove(enchantment);
        return level == null ? 0 : level;
    }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && durability == stack.durability
                && getItemMeta().equals(stack.getItemMeta()) && enchantments.equals(stack.enchantments);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && isSimilar((ItemStack) o) && amount == ((ItemStack) o).amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, durability, amount, getItemMeta(), enchantments);
    }

    @Override
    public String toString() {
        ItemMeta itemMeta = getItemMeta();
        return type + (durability != 0 ? ":" + durability : "") + " x" + amount
                + (itemMeta.hasDisplayName() ? " \"" + itemMeta.getDisplayName() + "\"" : "")
                + (itemMeta.getLore() != null ? " " + itemMeta.getLore() : "")
                + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
