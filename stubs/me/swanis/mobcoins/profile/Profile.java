// Stand-in for SuperMobCoins' Profile: a player's mob coins.
package me.swanis.mobcoins.profile;

public class Profile {

    private int mobCoins;

    public int getMobCoins() {
        return mobCoins;
    }

    public void setMobCoins(int mobCoins) {
        this.mobCoins = mobCoins;
    }
}
