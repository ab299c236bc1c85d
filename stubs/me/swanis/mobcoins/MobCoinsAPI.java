// Stand-in for SuperMobCoins' API entry point.
package me.swanis.mobcoins;

import me.swanis.mobcoins.profile.ProfileManager;

public final class MobCoinsAPI {

    private MobCoinsAPI() {
    }

    public static ProfileManager getProfileManager() {
        return MobCoins.getInstance().getProfileManager();
    }
}
