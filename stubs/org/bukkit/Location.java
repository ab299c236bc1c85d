// Stand-in for Bukkit's Location: a type only; the stand-in world has no coordinates.
package org.bukkit;

public class Location {
}
