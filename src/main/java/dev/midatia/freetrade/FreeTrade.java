/*
 * Sets up a trading plugin when the server enables it. It hooks the optional Vault economy and
 * SuperMobCoins services and makes sure config, lang.yml and userdata.yml exist on disk. It then
 * registers the event listeners and the trade command. Last, it reloads every file and tells each
 * listener, the command and Utils to refresh. All these components are built as fields and handed
 * this plugin, which exposes lang, the hook flags and the static economy and mobCoins handles.
 * onEnable fixes the order: files are written before they are reloaded, and the reload comes last.
 */
package dev.midatia.freetrade;

import dev.midatia.freetrade.commands.CommandTrade;
import dev.midatia.freetrade.listeners.ListenerClickEvent;
import dev.midatia.freetrade.listeners.ListenerCloseEvent;
import dev.midatia.freetrade.listeners.ListenerDragEvent;
import dev.midatia.freetrade.listeners.ListenerQuitEvent;
import dev.midatia.freetrade.utils.Utils;
import dev.midatia.freetrade.utils.Variables;

import java.io.File;

import me.swanis.mobcoins.MobCoins;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class FreeTrade extends JavaPlugin {

    //-------------------------------------------------------------------------------------------------//
    // Hooking variables
    //-------------------------------------------------------------------------------------------------//

    private boolean vaultEnabled;

    /**
     * True once setupEconomy has finished its lookup without throwing, even if no provider was
     * registered; false if the lookup threw or never ran.
     */
    public boolean isVaultEnabled() {
        return vaultEnabled;
    }

    /**
     * Shared static handle, filled by setupEconomy; stays null when no Economy provider is
     * registered.
     */
    public static Economy economy = null;

    /**
     * Asks the server's services manager for the registered Economy provider and returns whether
     * one was found. An exception during the lookup clears the Vault flag and returns false.
     */
    private boolean setupEconomy() {
        try {
            RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
            if (economyProvider != null) {
                economy = economyProvider.getProvider();
            }
            this.vaultEnabled = true;
            return (economy != null);
        } catch (Exception e) {
            this.vaultEnabled = false;
            return false;
        }
    }

    private boolean mobCoinsEnabled;

    public boolean isMobCoinsEnabled() {
        return mobCoinsEnabled;
    }

    public static MobCoins mobCoins = null;

    /**
     * Same lookup as setupEconomy, but for the MobCoins service, filling the static mobCoins
     * handle and the MobCoins flag.
     */
    private boolean setupMobCoins() {
        try {
            RegisteredServiceProvider<MobCoins> mobcoinsProvider = getServer().getServicesManager().getRegistration(MobCoins.class);
            if (mobcoinsProvider != null) {
                mobCoins = mobcoinsProvider.getProvider();
            }
            this.mobCoinsEnabled = true;
            return (mobCoins != null);
        } catch (Exception e) {
            this.mobCoinsEnabled = false;
            return false;
        }
    }

    //-------------------------------------------------------------------------------------------------//
    // Files
    //-------------------------------------------------------------------------------------------------//

    private File langfile;
    private FileConfiguration lang;
    public FileConfiguration getLang() {
        return lang;
    }

    private File userdatafile;
    private FileConfiguration userdata;

    //-------------------------------------------------------------------------------------------------//
    // Instantiation
    //-------------------------------------------------------------------------------------------------//

    Utils utils = new Utils(this);
    /**
     * Field initializers run when the plugin object is constructed, before onEnable, so these
     * components exist before any file has been loaded.
     */
    ListenerClickEvent listenerClickEvent = new ListenerClickEvent(this);
    ListenerCloseEvent listenerCloseEvent = new ListenerCloseEvent(this);
    ListenerDragEvent listenerDragEvent = new ListenerDragEvent(this);
    CommandTrade commandTrade = new CommandTrade(this);

    /**
     * Built after the listeners and the command, which is fine: their constructors only keep the
     * plugin, and getVariables is first called once the plugin is enabled.
     */
    Variables variables = new Variables();

    public ListenerClickEvent getListenerClickEvent() {
        return listenerClickEvent;
    }

    public Utils utils() {
        return utils;
    }

    public Variables getVariables() {
        return variables;
    }

    //-------------------------------------------------------------------------------------------------//
    // Hooks, files and registration
    //-------------------------------------------------------------------------------------------------//

    public void hookPlugins() {
        try {
            // getPlugin returns null when Vault isn't installed, so isEnabled throws a
            // NullPointerException and the catch prints the not-found line. An installed but
            // disabled plugin prints nothing.
            if (getServer().getPluginManager().getPlugin("Vault").isEnabled()) {
                setupEconomy();
                System.out.println("[FreeTrade] Hooked into Vault!");
            }
        } catch (Exception e) {
            System.out.println("[FreeTrade] Couldn't find Vault hook.");
        }
        try {
            if (getServer().getPluginManager().getPlugin("SuperMobCoins").isEnabled()) {
                setupMobCoins();
                System.out.println("[FreeTrade] Hooked into SuperMobCoins!");
            }
        } catch (Exception e) {
            System.out.println("[FreeTrade] Couldn't find SuperMobCoins hook.");
        }
        try {
            // GuiRedeemMCMMO is only detected and logged; no service is fetched from it.
            if (getServer().getPluginManager().getPlugin("GuiRedeemMCMMO").isEnabled()) {
                System.out.println("[FreeTrade] Hooked into GuiRedeemMCMMO!");
            }
        } catch (Exception e) {
            System.out.println("[FreeTrade] Couldn't find GuiRedeemMCMMO hook.");
        }
    }

    public void saveFiles() {
        // Copies the bundled config.yml only when none exists yet.
        saveDefaultConfig();
        try {
            // The data folder must exist before the resources are copied into it and read back.
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            langfile = new File(getDataFolder(), "lang.yml");
            lang = new YamlConfiguration();
            if (!langfile.exists()) {
                getLogger().info("Lang file couldn't be found. Generating new file...");
                // false means an existing file is not overwritten. The fresh copy is loaded right
                // away so lang holds its contents.
                saveResource("lang.yml", false);
                lang.load(langfile);
            } else {
                getLogger().info("Lang file found! Loading data...");
                lang.load(langfile);
            }
            userdatafile = new File(getDataFolder(), "userdata.yml");
            userdata = new YamlConfiguration();
            if (!userdatafile.exists()) {
                getLogger().info("Userdata file couldn't be found. Generating new file...");
                saveResource("userdata.yml", false);
                userdata.load(userdatafile);
            } else {
                getLogger().info("Userdata file found! Loading data...");
                userdata.load(userdatafile);
            }
        } catch (Exception e) {
            // An exception while reading lang.yml jumps here before userdata.yml is touched,
            // leaving userdata unset for this call.
            e.printStackTrace();
        }
    }

    /**
     * Unlike saveFiles, loadConfiguration does not throw on a missing or unreadable file; it
     * returns an empty configuration instead. lang and userdata are replaced by new objects, so
     * each component is then told to refresh.
     */
    public void reloadFiles() {
        reloadConfig();
        langfile = new File(getDataFolder(), "lang.yml");
        lang = YamlConfiguration.loadConfiguration(langfile);
        userdatafile = new File(getDataFolder(), "userdata.yml");
        userdata = YamlConfiguration.loadConfiguration(userdatafile);

        listenerClickEvent.reloadFiles();
        listenerCloseEvent.reloadFiles();
        listenerDragEvent.reloadFiles();
        commandTrade.reloadFiles();
        utils.reloadFiles();
    }

    public void registerListeners() {
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(listenerClickEvent, this);
        pluginManager.registerEvents(listenerCloseEvent, this);
        pluginManager.registerEvents(listenerDragEvent, this);
        // ListenerQuitEvent is created here rather than kept as a field, so reloadFiles has no
        // handle on it.
        pluginManager.registerEvents(new ListenerQuitEvent(this), this);
    }

    public void registerCommands() {
        // getCommand returns null for a command not declared in plugin.yml.
        getCommand("trade").setExecutor(commandTrade);
    }

    /**
     * reloadFiles runs last so it reads the files saveFiles has just made sure exist, and it then
     * reaches the already-registered components.
     */
    public void onEnable() {
        hookPlugins();
        saveFiles();
        registerListeners();
        registerCommands();
        reloadFiles();
    }
}
