package dev.midatia.freetrade.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The menu's items by their modern names, mapped to the 1.8-1.12 material and data value. The
 * confirm bar's panes are told apart by that data value (4 yellow, 5 lime, 14 red).
 */
public enum Materials {

    BARRIER("BARRIER", 0),
    BLACK_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 15),
    WHITE_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 0),
    YELLOW_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 4),
    LIME_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 5),
    RED_STAINED_GLASS_PANE("STAINED_GLASS_PANE", 14),
    EMERALD("EMERALD", 0),
    BOOK("BOOK", 0),
    SUNFLOWER("DOUBLE_PLANT", 0),
    MAGMA_CREAM("MAGMA_CREAM", 0),
    NAME_TAG("NAME_TAG", 0);

    private final String legacyName;
    private final short data;

    Materials(String legacyName, int data) {
        this.legacyName = legacyName;
        // The data value is stored as a short because the legacy ItemStack constructor takes it as
        // durability.
        this.data = (short) data;
    }

    public Material parseMaterial() {
        // This throws IllegalArgumentException on a server whose Material has no constant with the
        // legacy name.
        return Material.valueOf(legacyName);
    }

    public ItemStack parseItem() {
        // The stack always holds one item, with the data value as its durability.
        return new ItemStack(parseMaterial(), 1, data);
    }
}
