/*
 * Supports a two-player trade menu. It formats colour-coded text and builds the 54-slot trade
 * inventory from per-player state kept in the plugin's variables: confirmation flags, lists of
 * offered items, and maps of offered currency amounts. It copies grid edits into the partner's
 * open menu, collects currency amounts through an anvil text prompt, and hands items back when a
 * trade ends. It also moves the offered money, EXP, MobCoins and mcMMO credits from one player to
 * the other. reloadFiles must run before any method that reads the lang configuration. After a
 * state change the menu is rebuilt in full by calling getTradingMenu again.
 */
package dev.midatia.freetrade.utils;

import dev.midatia.freetrade.FreeTrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.swanis.mobcoins.MobCoinsAPI;
import me.swanis.mobcoins.profile.Profile;
import me.swanis.mobcoins.profile.ProfileManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared helper instance bound to one plugin. Every method reads or writes the trade maps held by
 * plugin.getVariables(), so callers must keep the entries for both traders in place for as long as
 * the menu is open.
 */
public class Utils {

    /**
     * Supplies config flags, the trade-state maps, the scheduler, and the Vault and MobCoins
     * availability checks that the menu builder branches on.
     */
    private final FreeTrade plugin;
    /**
     * These four fields stay null until reloadFiles assigns them. Until then formatLang,
     * preInventoryClose and distributeCurrency fail on the null lang reference.
     */
    private File langfile;
    private FileConfiguration lang;
    private File userdatafile;
    private FileConfiguration userdata;

    public Utils(FreeTrade plugin) {
        this.plugin = plugin;
    }

    /**
     * Reloads the main config, then loads lang.yml and userdata.yml from the plugin's data folder
     * into fresh configuration objects, replacing any that were loaded earlier.
     */
    public void reloadFiles() {
        plugin.reloadConfig();
        langfile = new File(plugin.getDataFolder(), "lang.yml");
        lang = YamlConfiguration.loadConfiguration(langfile);
        userdatafile = new File(plugin.getDataFolder(), "userdata.yml");
        userdata = YamlConfiguration.loadConfiguration(userdatafile);
    }

    /**
     * Turns '&' colour codes into Minecraft's section-sign codes; for example "&eHi" becomes
     * yellow "Hi".
     */
    public String format(String format) {
        return ChatColor.translateAlternateColorCodes('&', format);
    }

    public String formatLang(String string) {
        // The prefix is inserted before translation, so any '&' codes inside the prefix are
        // converted along with the rest of the message.
        string = string.replace("{PREFIX}", lang.getString("prefix"));
        return ChatColor.translateAlternateColorCodes('&', string);
    }

    /**
     * Works out the trade roles from the point of view of player. The tracking map is keyed
     * requester to receiver. If player is a key, player is the requester and other is the
     * receiver. The parameters requester, receiver and other are only overwritten, never read.
     */
    public Player[] determineRequesterReceiver(HashMap<Player, Player> trackingMap, Player requester, Player receiver, Player other, Player player) {
        if (trackingMap.containsKey(player)) {
            requester = player;
            receiver = trackingMap.get(player);
            other = receiver;
        } else if (!trackingMap.containsKey(player)) {
            // Here player did not start the trade, so the reverse map, keyed receiver to
            // requester, supplies the requester. If player appears in neither map, requester and
            // other come back null.
            requester = plugin.getVariables().getReverseTradeTrackingMap().get(player);
            receiver = player;
            other = requester;
        }
        // The result is always ordered {requester, receiver, other}, and other is always player's
        // trading partner. For example, if A asked B and B calls this, the result is {A, B, A}.
        return new Player[] {requester, receiver, other};
    }

    /**
     * Builds the menu as player sees it, on six rows of nine slots. Columns 0-3 of rows 0-3 hold
     * player's offer, column 4 is a divider, and columns 5-8 hold other's offer. Slots 36-39 and
     * 41-44 show each side's ready state. Slots 45-48 hold player's currency buttons and slots
     * 50-53 show other's offers.
     */
    public Inventory getTradingMenu(Player player, Player other) {
        String leftTrader = player.getName();
        String rightTrader = other.getName();
        // new char[n] holds n NUL characters, which become spaces. This pads the left name to 19
        // characters before the right name starts: "Steve" gets 14 spaces. The left name therefore
        // must not be longer than 19 characters, or the array size is negative.
        String invTitle = new String(new char[19 - leftTrader.length()]).replace("\0", " ");
        invTitle = leftTrader + invTitle + rightTrader;
        // The inventory has no holder, so the title string is what identifies this menu.
        Inventory inv = Bukkit.createInventory(null, 54, invTitle);
        ItemStack blackBar = new ItemStack(Materials.BLACK_STAINED_GLASS_PANE.parseItem());
        ItemMeta blackBar_meta = blackBar.getItemMeta();
        blackBar_meta.setDisplayName(" ");
        blackBar.setItemMeta(blackBar_meta);
        // Steps by one row (9) from slot 4 to slot 49, placing the divider at 4, 13, 22, 31, 40
        // and 49.
        for (int x = 4; x <= 49; x = x + 9) {
            inv.setItem(x, blackBar);
        }
        ItemStack confirmBar = new ItemStack(Materials.YELLOW_STAINED_GLASS_PANE.parseItem());
        ItemMeta confirmBar_meta = confirmBar.getItemMeta();
        List<String> confirmBar_lore = new ArrayList<>();
        confirmBar_meta.setDisplayName(format("&eYou are not ready!"));
        confirmBar_lore.add(format("&7Click to confirm trade."));
        confirmBar_meta.setLore(confirmBar_lore);
        confirmBar.setItemMeta(confirmBar_meta);
        ItemStack ready = new ItemStack(Materials.LIME_STAINED_GLASS_PANE.parseItem());
        ItemMeta ready_meta = ready.getItemMeta();
        List<String> ready_lore = new ArrayList<>();
        ready_lore.add(plugin.utils().format("&7Click again to cancel."));
        ready_meta.setLore(ready_lore);
        ready_meta.setDisplayName(plugin.utils().format("&aYou are ready!"));
        ready.setItemMeta(ready_meta);
        // The stored Boolean is unboxed, so both traders must have an entry in the confirmation
        // map or this line throws.
        if (plugin.getVariables().getConfirmationMap().get(player)) {
            for (int x = 36; x < 40; x++) {
                inv.setItem(x, ready);
            }
        } else {
            for (int x = 36; x < 40; x++) {
                inv.setItem(x, confirmBar);
            }
        }
        // The same two stacks and lore lists are relabelled from the partner's point of view
        // before they fill slots 41-44.
        confirmBar_meta.setDisplayName(format("&e" + rightTrader + " is not ready!"));
        confirmBar_lore.clear();
        confirmBar_lore.add(format("&7Wait for them to confirm."));
        confirmBar_meta.setLore(confirmBar_lore);
        confirmBar.setItemMeta(confirmBar_meta);
        ready_lore.clear();
        ready_lore.add(plugin.utils().format("&7They can cancel any time."));
        ready_meta.setDisplayName(plugin.utils().format("&a" + rightTrader + " is ready!"));
        ready_meta.setLore(ready_lore);
        ready.setItemMeta(ready_meta);
        if (plugin.getVariables().getConfirmationMap().get(other)) {
            for (int x = 41; x < 45; x++) {
                inv.setItem(x, ready);
            }
        } else {
            for (int x = 41; x < 45; x++) {
                inv.setItem(x, confirmBar);
            }
        }
        if (plugin.getVariables().getOfferedItemsMap().get(player) != null) {
            List<ItemStack> offeredItems = plugin.getVariables().getOfferedItemsMap().get(player);
            // Left-hand grid
            int[] tradeSlots = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30};
            // Offered items are placed in list order. When the list is shorter than 16, get()
            // throws at the first missing index and the loop stops: three items fill slots 0, 1
            // and 2, then get(3) ends the loop. Only the first 16 items are shown.
            for (int x = 0; x < tradeSlots.length; x++) {
                try {
                    inv.setItem(tradeSlots[x], offeredItems.get(x));
                } catch (Exception e) {
                    break;
                }
            }
        }
        if (plugin.getVariables().getOfferedItemsMap().get(other) != null) {
            List<ItemStack> offeredItems = plugin.getVariables().getOfferedItemsMap().get(other);
            // Each right-hand slot is the matching left-hand slot plus 5, so slot 0 corresponds to
            // 5 and slot 30 to 35.
            int[] tradeSlots = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35};
            for (int x = 0; x < tradeSlots.length; x++) {
                try {
                    inv.setItem(tradeSlots[x], offeredItems.get(x));
                } catch (Exception e) {
                    break;
                }
            }
        }
        // A blank white pane fills both currency slots of any currency whose hook or config flag
        // is off, so those slots show nothing usable.
        ItemStack coverHook = new ItemStack(Materials.WHITE_STAINED_GLASS_PANE.parseItem());
        ItemMeta coverHook_meta = coverHook.getItemMeta();
        coverHook_meta.setDisplayName(" ");
        coverHook.setItemMeta(coverHook_meta);
        // Both currency maps must exist and hold "money", "exp", "mobcoins" and "mcmmo" as numeric
        // text for every enabled currency, because each one is parsed below.
        HashMap<String, String> offeredCurrency = plugin.getVariables().getOfferedCurrencyMap().get(player);
        HashMap<String, String> otherCurrency = plugin.getVariables().getOfferedCurrencyMap().get(other);
        if (plugin.isVaultEnabled()) {
            if (plugin.getConfig().getBoolean("enable-money-trading")) {
                ItemStack enterMoney = new ItemStack(Materials.EMERALD.parseItem());
                ItemMeta enterMoney_meta = enterMoney.getItemMeta();
                List<String> enterMoney_lore = new ArrayList<>();
                // Remaining is the balance minus the amount offered. A balance of 250 with 100
                // offered shows Offering 100, Remaining 150 and Total 250.
                double offerAmount = Double.parseDouble(offeredCurrency.get("money"));
                double totalAmount = FreeTrade.economy.getBalance(player);
                enterMoney_meta.setDisplayName(format("&2Add Money"));
                enterMoney_lore.add(format("&7Offering: &a" + FreeTrade.economy.format(offerAmount)));
                enterMoney_lore.add(format("&7Remaining: &a" + FreeTrade.economy.format(totalAmount - offerAmount)));
                enterMoney_lore.add(format("&7Total: &a" + FreeTrade.economy.format(totalAmount)));
                enterMoney_lore.add("");
                enterMoney_lore.add(format("&8&oClick to add Money."));
                enterMoney_meta.setLore(enterMoney_lore);
                enterMoney.setItemMeta(enterMoney_meta);
                // A positive offer makes the button glow. The hidden DAMAGE_ALL enchantment
                // provides the glow and the HIDE_ENCHANTS flag keeps its tooltip line out of view.
                if (Long.parseLong(offeredCurrency.get("money")) > 0) {
                    enterMoney_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    enterMoney.setItemMeta(enterMoney_meta);
                    enterMoney.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
                }
                inv.setItem(45, enterMoney);
                // The glow is removed before the stack is reused for the partner's display, so
                // slot 50 glows only when the partner's own amount is positive.
                enterMoney.removeEnchantment(Enchantment.DAMAGE_ALL);
                enterMoney_meta.setDisplayName(format("&7" + other.getName() + " is offering"));
                enterMoney_lore.clear();
                // The partner's amount is shown as the raw stored text with a "$" in front, not
                // passed through the economy formatter.
                enterMoney_lore.add(format("&a$" + otherCurrency.get("money")));
                enterMoney_meta.setLore(enterMoney_lore);
                enterMoney.setItemMeta(enterMoney_meta);
                if (Long.parseLong(otherCurrency.get("money")) > 0) {
                    enterMoney_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    enterMoney.setItemMeta(enterMoney_meta);
                    enterMoney.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
                }
                inv.setItem(50, enterMoney);
            } else {
                inv.setItem(45, coverHook);
                inv.setItem(50, coverHook);
            }
        } else {
            inv.setItem(45, coverHook);
            inv.setItem(50, coverHook);
        }
        if (plugin.getConfig().getBoolean("enable-exp-trading")) {
            ItemStack enterExp = new ItemStack(Materials.BOOK.parseItem());
            ItemMeta enterExp_meta = enterExp.getItemMeta();
            List<String> enterExp_lore = new ArrayList<>();
            long offerAmount = Long.parseLong(offeredCurrency.get("exp"));
            // Total EXP comes from the player's total-experience counter, so Remaining can be
            // negative if that counter has fallen since the amount was entered.
            long totalAmount = player.getTotalExperience();
            enterExp_meta.setDisplayName(format("&6Add EXP"));
            enterExp_lore.add(format("&7Offering: &e" + offerAmount) + " EXP");
            enterExp_lore.add(format("&7Remaining: &e" + (totalAmount - offerAmount) + " EXP"));
            enterExp_lore.add(format("&7Total: &e" + totalAmount + " EXP"));
            enterExp_lore.add("");
            enterExp_lore.add(format("&8&oClick to add EXP."));
            enterExp_meta.setLore(enterExp_lore);
            enterExp.setItemMeta(enterExp_meta);
            if (Long.parseLong(offeredCurrency.get("exp")) > 0) {
                enterExp_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                enterExp.setItemMeta(enterExp_meta);
                enterExp.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
            }
            inv.setItem(46, enterExp);
            enterExp.removeEnchantment(Enchantment.DAMAGE_ALL);
            enterExp_meta.setDisplayName(format("&7" + other.getName() + " is offering"));
            enterExp_lore.clear();
            enterExp_lore.add(format("&e" + otherCurrency.get("exp") + " EXP"));
            enterExp_meta.setLore(enterExp_lore);
            enterExp.setItemMeta(enterExp_meta);
            if (Long.parseLong(otherCurrency.get("exp")) > 0) {
                enterExp_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                enterExp.setItemMeta(enterExp_meta);
                enterExp.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
            }
            inv.setItem(51, enterExp);
        } else {
            inv.setItem(46, coverHook);
            inv.setItem(51, coverHook);
        }
        if (plugin.isMobCoinsEnabled()) {
            if (plugin.getConfig().getBoolean("enable-mobcoin-trading")) {
                ItemStack enterMobCoins = new ItemStack(Materials.SUNFLOWER.parseItem());
                ItemMeta enterMobCoins_meta = enterMobCoins.getItemMeta();
                List<String> enterMobCoins_lore = new ArrayList<>();
                // The MobCoins profile is fetched only inside this branch, after isMobCoinsEnabled
                // has confirmed the hook is present.
                ProfileManager mobCoinsManager = MobCoinsAPI.getProfileManager();
                Profile mobCoinsProfile = mobCoinsManager.getProfile(player);
                long offerAmount = Long.parseLong(offeredCurrency.get("mobcoins"));
                long totalAmount = mobCoinsProfile.getMobCoins();
                enterMobCoins_meta.setDisplayName(format("&3Add MobCoins"));
                enterMobCoins_lore.add(format("&7Offering: &b" + offerAmount));
                enterMobCoins_lore.add(format("&7Remaining: &b" + (totalAmount - offerAmount)));
                enterMobCoins_lore.add(format("&7Total: &b" + totalAmount));
                enterMobCoins_lore.add("");
                enterMobCoins_lore.add(format("&8&oClick to add MobCoins."));
                enterMobCoins_meta.setLore(enterMobCoins_lore);
                enterMobCoins.setItemMeta(enterMobCoins_meta);
                if (Long.parseLong(offeredCurrency.get("mobcoins")) > 0) {
                    enterMobCoins_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    enterMobCoins.setItemMeta(enterMobCoins_meta);
                    enterMobCoins.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
                }
                inv.setItem(47, enterMobCoins);
                enterMobCoins.removeEnchantment(Enchantment.DAMAGE_ALL);
                enterMobCoins_meta.setDisplayName(format("&7" + other.getName() + " is offering"));
                enterMobCoins_lore.clear();
                enterMobCoins_lore.add(format("&b" + otherCurrency.get("mobcoins") + " MobCoins"));
                enterMobCoins_meta.setLore(enterMobCoins_lore);
                enterMobCoins.setItemMeta(enterMobCoins_meta);
                if (Long.parseLong(otherCurrency.get("mobcoins")) > 0) {
                    enterMobCoins_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    enterMobCoins.setItemMeta(enterMobCoins_meta);
                    enterMobCoins.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
                }
                inv.setItem(52, enterMobCoins);
            } else {
                inv.setItem(47, coverHook);
                inv.setItem(52, coverHook);
            }
        } else {
            inv.setItem(47, coverHook);
            inv.setItem(52, coverHook);
        }
        if (plugin.getConfig().getBoolean("enable-mcmmo-trading")) {
            // mcMMO credits are read from the GuiRedeemMCMMO config file
            File grmConfigFile = new File("plugins/GuiRedeemMCMMO/config.yml");
            FileConfiguration grmConfig = YamlConfiguration.loadConfiguration(grmConfigFile);
            ItemStack enterGrm = new ItemStack(Materials.MAGMA_CREAM.parseItem());
            ItemMeta enterGrm_meta = enterGrm.getItemMeta();
            List<String> enterGrm_lore = new ArrayList<>();
            long offerAmount = Long.parseLong(offeredCurrency.get("mcmmo"));
            // Credits are read from the path Storage.<uuid>.Credits. A player without an entry
            // reads as 0.
            long totalAmount = grmConfig.getInt("Storage." + player.getUniqueId() + ".Credits");
            enterGrm_meta.setDisplayName(format("&4Add mcMMO Credits"));
            enterGrm_lore.add(format("&7Offering: &c" + offerAmount));
            enterGrm_lore.add(format("&7Remaining: &c" + (totalAmount - offerAmount)));
            enterGrm_lore.add(format("&7Total: &c" + totalAmount));
            enterGrm_lore.add("");
            enterGrm_lore.add(format("&8&oClick to add mcMMO Credits."));
            enterGrm_meta.setLore(enterGrm_lore);
            enterGrm.setItemMeta(enterGrm_meta);
            if (Long.parseLong(offeredCurrency.get("mcmmo")) > 0) {
                enterGrm_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                enterGrm.setItemMeta(enterGrm_meta);
                enterGrm.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
            }
            inv.setItem(48, enterGrm);
            enterGrm.removeEnchantment(Enchantment.DAMAGE_ALL);
            enterGrm_meta.setDisplayName(format("&7" + other.getName() + " is offering"));
            enterGrm_lore.clear();
            enterGrm_lore.add(format("&c" + otherCurrency.get("mcmmo") + " mcMMO Credits"));
            enterGrm_meta.setLore(enterGrm_lore);
            enterGrm.setItemMeta(enterGrm_meta);
            if (Long.parseLong(otherCurrency.get("mcmmo")) > 0) {
                enterGrm_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                enterGrm.setItemMeta(enterGrm_meta);
                enterGrm.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
            }
            inv.setItem(53, enterGrm);
        } else {
            inv.setItem(48, coverHook);
            inv.setItem(53, coverHook);
        }
        return inv;
    }

    /**
     * Ends a trade. Every item either trader offered goes back to its owner, the trade state for
     * both players is cleared, and each side gets a message. player is the trader who closed the
     * menu.
     */
    public void preInventoryClose(Player requester, Player receiver, Player other, Player player) {
        HashMap<Player, List<ItemStack>> offeredItems = plugin.getVariables().getOfferedItemsMap();
        if (offeredItems.get(player) != null) {
            for (ItemStack item : offeredItems.get(player)) {
                giveOrDrop(player, item);
            }
        }
        if (offeredItems.get(other) != null) {
            for (ItemStack item : offeredItems.get(other)) {
                giveOrDrop(other, item);
            }
        }
        // Items are returned first because the loops above read the offered-item lists from the
        // map. Removing the entries earlier would leave nothing to hand back.
        plugin.getVariables().removeTradeTracker(requester, receiver);
        plugin.getVariables().getConfirmationMap().remove(player);
        plugin.getVariables().getConfirmationMap().remove(other);
        plugin.getVariables().getOfferedItemsMap().remove(player);
        plugin.getVariables().getOfferedItemsMap().remove(other);
        plugin.getVariables().getOfferedCurrencyMap().remove(player);
        plugin.getVariables().getOfferedCurrencyMap().remove(other);
        // The message for the other trader replaces {PLAYER} with the name of the trader who
        // closed the menu.
        player.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-you-ended")));
        other.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-other-ended").replace("{PLAYER}", player.getName())));
    }

    /**
     * Gives the item to the player; what their full inventory cannot take is dropped at their feet.
     */
    public void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, keyed by argument index. Each leftover is
        // dropped, so nothing is dropped when everything fits.
        for (ItemStack left : player.getInventory().addItem(item).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
    }

    /**
     * Records one click in player's grid and mirrors it into the partner's open top inventory.
     * Only "placing" and "picking" change anything, but the list is always written back, so other
     * values still create an empty entry when none existed.
     */
    public void updateGrid(String placingOrPicking, ItemStack clickedItem, int clickSlot, Player player, Player other) {
        List<ItemStack> offeredItems = plugin.getVariables().getOfferedItemsMap().get(player);
        if (offeredItems == null) {
            offeredItems = new ArrayList<>();
        }
        if (placingOrPicking.equals("placing")) {
            offeredItems.add(clickedItem);
            // Adding 5 maps a left-grid slot to the same position in the right grid, so slot 10 is
            // shown at slot 15 in the partner's menu.
            other.getOpenInventory().getTopInventory().setItem(clickSlot + 5, clickedItem);
        } else if (placingOrPicking.equals("picking")) {
            // List.remove(Object) removes only the first element equal to clickedItem, so one of
            // two identical stacks stays in the list.
            offeredItems.remove(clickedItem);
            other.getOpenInventory().getTopInventory().setItem(clickSlot + 5, null);
        }
        // Writing the list back is needed when it was just created above; otherwise the new list
        // would be lost.
        plugin.getVariables().setOfferedItemsMap(player, offeredItems);
    }

    /**
     * Rebuilds player's offered-item list from the actual contents of their left grid and copies
     * that grid into the partner's right grid. The list is kept in slot order and leaves out empty
     * slots.
     */
    public void updateGrid(Player player, Inventory playerInv, Inventory otherInv) {
        // The one-tick delay lets the pending click finish changing the inventory before the slots
        // are read.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            @Override
            public void run() {
                // Left-hand grid
                int[] tradeSlots = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30};
                List<ItemStack> offeredItems = new ArrayList<>();
                for (int x = 0; x < tradeSlots.length; x++) {
                    ItemStack item = playerInv.getItem(tradeSlots[x]);
                    // Empty slots are copied as well, so items the player removed also disappear
                    // from the partner's view.
                    otherInv.setItem(tradeSlots[x] + 5, item);
                    if (item != null) {
                        offeredItems.add(item);
                    }
                }
                // The map entry is replaced outright rather than edited, keeping it in line with
                // what the grid now holds.
                plugin.getVariables().getOfferedItemsMap().put(player, offeredItems);
            }
        }, 1L);
    }

    /**
     * Opens an anvil text prompt one tick later for the given currency key ("money", "exp",
     * "mobcoins" or "mcmmo"). A valid amount is stored in player's currency map and both menus are
     * rebuilt. An invalid amount reopens the menu with an error item at clickSlot.
     */
    public void enterCurrency(int clickSlot, Player player, Player other, String currency) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            AnvilGUI gui = new AnvilGUI(plugin, player, event -> {
                // Only a click on the anvil's output slot submits the typed text.
                if (event.getSlot() == AnvilGUI.AnvilSlot.OUTPUT) {
                    try {
                        // Text must parse as a long that is not negative. "-5" is thrown out here,
                        // and "1.5" or "ten" fail to parse, so each shows the whole-number error.
                        if (Long.parseLong(event.getName()) < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (Exception e) {
                        ItemStack error = new ItemStack(Materials.BARRIER.parseItem());
                        ItemMeta error_meta = error.getItemMeta();
                        error_meta.setDisplayName(format("&cError!"));
                        ArrayList<String> error_lore = new ArrayList<>();
                        error_lore.add(format("&7Enter a &nwhole number&7!"));
                        error_lore.add(format("&7No decimals, letters, etc."));
                        error_lore.add("");
                        error_lore.add(format("&8&o(Click to dismiss.)"));
                        error_meta.setLore(error_lore);
                        error.setItemMeta(error_meta);
                        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                // The menu is rebuilt from the stored state, then the barrier
                                // overwrites the clicked button until the menu is rebuilt again.
                                player.openInventory(getTradingMenu(player, other));
                                player.getOpenInventory().setItem(clickSlot, error);
                            }
                        }, 1L);
                        return;
                    }
                    String amount = event.getName();
                    long total = 0;
                    long amountLong = Long.parseLong(amount);
                    String currencyName = "";
                    if (currency.equals("money")) {
                        // The money balance is cut down to a whole number. With 99.90 in the
                        // account the total is 99, so entering 100 is rejected.
                        total = (long) FreeTrade.economy.getBalance(player);
                        currencyName = " Money";
                    } else if (currency.equals("exp")) {
                        total = player.getTotalExperience();
                        currencyName = " EXP";
                    } else if (currency.equals("mobcoins")) {
                        ProfileManager mobCoinsManager = MobCoinsAPI.getProfileManager();
                        total = mobCoinsManager.getProfile(player).getMobCoins();
                        currencyName = " MobCoins";
                    } else if (currency.equals("mcmmo")) {
                        File grmConfigFile = new File("plugins/GuiRedeemMCMMO/config.yml");
                        FileConfiguration grmConfig = YamlConfiguration.loadConfiguration(grmConfigFile);
                        total = grmConfig.getLong("Storage." + player.getUniqueId() + ".Credits");
                        currencyName = " mcMMO Credits";
                    }
                    // The amount is checked only against the player's current holdings; the other
                    // currencies already offered do not count against it.
                    if (amountLong > total) {
                        ItemStack error = new ItemStack(Materials.BARRIER.parseItem());
                        ItemMeta error_meta = error.getItemMeta();
                        error_meta.setDisplayName(format("&cError!"));
                        ArrayList<String> error_lore = new ArrayList<>();
                        error_lore.add(format("&7Insufficient funds! You"));
                        error_lore.add(format("&7only have &e" + total + currencyName + "&7."));
                        error_lore.add("");
                        error_lore.add(format("&8&o(Click to dismiss.)"));
                        error_meta.setLore(error_lore);
                        error.setItemMeta(error_meta);
                        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                player.openInventory(getTradingMenu(player, other));
                                player.getOpenInventory().setItem(clickSlot, error);
                            }
                        }, 1L);
                        return;
                    }
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // The typed text is stored exactly as entered, so "007" stays "007"
                            // and shows as "$007" to the partner. Both traders' menus are rebuilt
                            // so each sees the new amount.
                            plugin.getVariables().getOfferedCurrencyMap().get(player).put(currency, amount);
                            player.openInventory(getTradingMenu(player, other));
                            other.openInventory(getTradingMenu(other, player));
                        }
                    }, 1L);
                    // The prompt closes and is released only after a valid submission.
                    event.setWillClose(true);
                    event.setWillDestroy(true);
                } else {
                    // Clicks on any other anvil slot keep the prompt open.
                    event.setWillClose(false);
                    event.setWillDestroy(false);
                }
            });
            ItemStack nameTag = new ItemStack(Materials.NAME_TAG.parseItem());
            ItemMeta nameTagMeta = nameTag.getItemMeta();
            // Labels the input item with the upper-cased key, for example "MONEY AMOUNT", which
            // becomes the starting text the player edits.
            nameTagMeta.setDisplayName(plugin.utils().format("&f&l" + currency.toUpperCase() + " AMOUNT"));
            nameTag.setItemMeta(nameTagMeta);
            gui.setSlot(AnvilGUI.AnvilSlot.INPUT_LEFT, nameTag);
            gui.open();
        }, 1L);
    }

    /**
     * Moves player's offered currencies to other, one way only. Each currency is first taken from
     * player only if the amount is positive and covered by player's current holdings. In the
     * second phase other is credited only for the currencies that were actually taken, so a
     * shortfall cancels just that currency.
     */
    public void distributeCurrency(Player player, Player other) {
        long currencyAmount = 0;
        File grmConfigFile = new File("plugins/GuiRedeemMCMMO/config.yml");
        // The credits file is loaded once, and both phases edit this single in-memory copy. The
        // credit to other is therefore written on top of the deduction from player.
        FileConfiguration grmConfig = YamlConfiguration.loadConfiguration(grmConfigFile);
        HashMap<String, String> playerCurrency = plugin.getVariables().getOfferedCurrencyMap().get(player);

        boolean moneyTaken = false;
        boolean expTaken = false;
        boolean mobCoinsTaken = false;
        boolean mcmmoTaken = false;

        // Take the offered amounts from the player
        currencyAmount = Long.parseLong(playerCurrency.get("money"));
        // The balance is checked again here, because it may have changed since the amount was
        // entered.
        if (currencyAmount > 0 && FreeTrade.economy.getBalance(player) >= currencyAmount) {
            FreeTrade.economy.withdrawPlayer(player, currencyAmount);
            moneyTaken = true;
        }

        currencyAmount = Long.parseLong(playerCurrency.get("exp"));
        if (currencyAmount > 0 && player.getTotalExperience() >= currencyAmount) {
            // Sets the total-experience counter to the old value minus the offer; for example 500
            // - 120 leaves 380.
            player.setTotalExperience((int) (player.getTotalExperience() - currencyAmount));
            expTaken = true;
        }

        currencyAmount = Long.parseLong(playerCurrency.get("mobcoins"));
        if (currencyAmount > 0) {
            ProfileManager mobCoinsManager = MobCoinsAPI.getProfileManager();
            int mobCoinsTotal = mobCoinsManager.getProfile(player).getMobCoins();
            if (mobCoinsTotal >= currencyAmount) {
                // The balance was read once above, so the new value is that total minus the offer,
                // written back to the same profile.
                mobCoinsManager.getProfile(player).setMobCoins(mobCoinsTotal - (int) currencyAmount);
                mobCoinsTaken = true;
            }
        }

        currencyAmount = Long.parseLong(playerCurrency.get("mcmmo"));
        if (currencyAmount > 0 && grmConfig.getInt("Storage." + player.getUniqueId() + ".Credits") >= currencyAmount) {
            int grmTotal = grmConfig.getInt("Storage." + player.getUniqueId() + ".Credits");
            // The credits are written to the config file and then reloaded through the console
            // command. Changing the file alone would not update the loaded data.
            grmConfig.set("Storage." + player.getUniqueId() + ".Credits", grmTotal - currencyAmount);
            mcmmoTaken = true;
            try {
                grmConfig.save(grmConfigFile);
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "grm reload");
            } catch (Exception e) {
                player.sendMessage(plugin.utils().format("&cCouldn't update GuiRedeemMCMMO credits for player " + player.getName() + ". Contact an administrator!"));
            }
        }

        // Give the offered amounts to the other player
        currencyAmount = Long.parseLong(playerCurrency.get("money"));
        // Only currency that was actually removed from player is paid out. The {CURRENCY}
        // placeholder is left empty because the economy formatter already includes the unit.
        if (currencyAmount > 0 && moneyTaken) {
            FreeTrade.economy.depositPlayer(other, currencyAmount);
            other.sendMessage(format(lang.getString("trade-complete-currency")
                    .replace("{CURRENCYAMOUNT}", FreeTrade.economy.format(currencyAmount))
                    .replace("{CURRENCY}", "")));
        }

        currencyAmount = Long.parseLong(playerCurrency.get("exp"));
        if (currencyAmount > 0 && expTaken) {
            // giveExp adds to other's current experience rather than setting it.
            other.giveExp((int) currencyAmount);
            other.sendMessage(format(lang.getString("trade-complete-currency")
                    .replace("{CURRENCYAMOUNT}", Long.toString(currencyAmount))
                    .replace("{CURRENCY}", "EXP")));
        }

        currencyAmount = Long.parseLong(playerCurrency.get("mobcoins"));
        if (currencyAmount > 0 && mobCoinsTaken) {
            ProfileManager mobCoinsManager = MobCoinsAPI.getProfileManager();
            int mobCoinsTotalOther = mobCoinsManager.getProfile(other).getMobCoins();
            mobCoinsManager.getProfile(other).setMobCoins(mobCoinsTotalOther + (int) currencyAmount);
            other.sendMessage(format(lang.getString("trade-complete-currency")
                    .replace("{CURRENCYAMOUNT}", Long.toString(currencyAmount))
                    .replace("{CURRENCY}", "MobCoins")));
        }

        currencyAmount = Long.parseLong(playerCurrency.get("mcmmo"));
        if (currencyAmount > 0 && mcmmoTaken) {
            int grmTotalOther = grmConfig.getInt("Storage." + other.getUniqueId() + ".Credits");
            // Saving again writes the deduction from player and the credit to other together. If
            // this save fails, only other is told.
            grmConfig.set("Storage." + other.getUniqueId() + ".Credits", grmTotalOther + (int) currencyAmount);
            try {
                grmConfig.save(grmConfigFile);
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "grm reload");
                other.sendMessage(format(lang.getString("trade-complete-currency")
                        .replace("{CURRENCYAMOUNT}", Long.toString(currencyAmount))
                        .replace("{CURRENCY}", "mcMMO Credits")));
            } catch (Exception e) {
                other.sendMessage(plugin.utils().format("&cCouldn't update GuiRedeemMCMMO credits for player " + other.getName() + ". Contact an administrator!"));
            }
        }
    }
}
