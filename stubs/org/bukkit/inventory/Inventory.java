// Stand-in for Bukkit's Inventory: a titled row of slots that stores copies of what is put in.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    /**
     * Every type stacks to 64 here, while Bukkit's addItem caps each stack at its own material's
     * maximum, such as 16 or 1.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int index) {
        return contents[index];
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item == null ? null : new ItemStack(item);
    }

    /** Fills similar stacks up to 64, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element throws NullPointerException here, while Bukkit rejects null items
            // with IllegalArgumentException.
            int left = items[i].getAmount();
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (items[i].isSimilar(contents[slot])) {
                    int moved = Math.min(left, MAX_STACK - contents[slot].getAmount());
                    contents[slot].setAmount(contents[slot].getAmount() + Math.max(moved, 0));
                    left -= Math.max(moved, 0);
                }
            }
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (contents[slot] == null) {
                    setItem(slot, items[i]);
                    contents[slot].setAmount(Math.min(left, MAX_STACK));
                    left -= contents[slot].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = new ItemStack(items[i]);
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
