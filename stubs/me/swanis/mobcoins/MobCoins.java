// Stand-in for the SuperMobCoins plug-in: offers itself as a service and keeps the profiles.
package me.swanis.mobcoins;

import me.swanis.mobcoins.profile.ProfileManager;

import org.bukkit.plugin.java.JavaPlugin;

public class MobCoins extends JavaPlugin {

    private static MobCoins instance;
    private final ProfileManager profileManager = new ProfileManager();

    public static MobCoins getInstance() {
        return instance;
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    @Override
    public void onEnable() {
        instance = this;
        getServer().getServicesManager().register(MobCoins.class, this, this);
    }
}
