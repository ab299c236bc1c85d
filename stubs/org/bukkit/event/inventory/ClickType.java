// Stand-in for Bukkit's ClickType: the clicks the stand-in host performs.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT
}
