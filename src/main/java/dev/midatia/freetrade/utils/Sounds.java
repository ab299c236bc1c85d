package dev.midatia.freetrade.utils;

import org.bukkit.Sound;

/**
 * Sounds by their 1.8 name and their 1.9+ name; the server's Sound has one of the two.
 */
public enum Sounds {

    CLICK("CLICK", "UI_BUTTON_CLICK");

    private final String legacyName;
    private final String modernName;

    Sounds(String legacyName, String modernName) {
        this.legacyName = legacyName;
        this.modernName = modernName;
    }

    public Sound bukkitSound() {
        // On 1.9+ the legacy name is missing, and valueOf throws. If neither name exists, the
        // second exception propagates to the caller.
        try {
            return Sound.valueOf(legacyName);
        } catch (IllegalArgumentException e) {
            return Sound.valueOf(modernName);
        }
    }
}
