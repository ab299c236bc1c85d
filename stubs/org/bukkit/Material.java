// Stand-in for Bukkit's Material (1.8-1.12 legacy names): the panes and icons of the trade menu
// and a handful of ordinary items to trade.
package org.bukkit;

public enum Material {
    STAINED_GLASS_PANE, BARRIER, EMERALD, BOOK, DOUBLE_PLANT, MAGMA_CREAM, NAME_TAG,
    DIAMOND, GOLD_INGOT, IRON_INGOT, IRON_SWORD, COBBLESTONE, OAK_LOG
}
