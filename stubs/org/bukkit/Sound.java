// Stand-in for Bukkit's Sound: a 1.9+ server's name for the UI click.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK
}
