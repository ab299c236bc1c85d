/*
 * Reacts when a player in a trade closes a menu, acting one tick later and only if that player
 * then has no other inventory open. Closing a menu titled Repair reopens the trade. Closing while
 * ready withdraws readiness, cancels any running countdown through the click listener and reopens
 * fresh menus for both players. Closing while not ready either shows an exit prompt or ends the
 * trade, depending on check-confirm-on-esc.
 */
package dev.midatia.freetrade.listeners;

import dev.midatia.freetrade.FreeTrade;
import dev.midatia.freetrade.utils.Materials;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The close event.
 * <p>
 * Controls closing the trade inventory.
 *
 */
public class ListenerCloseEvent implements Listener {

	private final FreeTrade plugin; // So we can access methods.

	/**
	 * Instantiates the listener class.
	 *
	 * @param plugin The main class.
	 */
	public ListenerCloseEvent(final FreeTrade plugin) {
		this.plugin = plugin;
	}

	private File langfile;
	private FileConfiguration lang;
	private File userdatafile;
	private FileConfiguration userdata;

	/**
	 * Reloads files.
	 */
	public void reloadFiles() {
		this.plugin.reloadConfig();

		this.langfile = new File(this.plugin.getDataFolder(), "lang.yml");
		this.lang = YamlConfiguration.loadConfiguration(this.langfile);

		this.userdatafile = new File(this.plugin.getDataFolder(), "userdata.yml");
		this.userdata = YamlConfiguration.loadConfiguration(this.userdatafile);
	}

	/**
	 * Creates an escape confirmation
	 *
	 * @param player The player who closed the menu.
	 * @param other  Their trade partner.
	 */
	@SuppressWarnings("deprecation")
	public void createConfirm(final Player player, final Player other) {
		// Builds a fresh trading menu, then replaces the player's status bar in slots 36-39 with
		// exit panes whose lore explains the left-click and shift-click choices.
		final Inventory inv = this.plugin.utils().getTradingMenu(player, other);
		final ItemStack confirmEsc = new ItemStack(Materials.RED_STAINED_GLASS_PANE.parseItem());
		final ItemMeta confirmEsc_meta = confirmEsc.getItemMeta();
		final List<String> confirmEsc_lore = new ArrayList<>();
		confirmEsc_lore.add(this.plugin.utils().format("&7&nLeft click&7 to &acontinue&7 trade"));
		confirmEsc_lore.add(this.plugin.utils().format("&7&nShift click&7 to &cexit &7and confirm"));
		confirmEsc_meta.setLore(confirmEsc_lore);
		confirmEsc_meta.setDisplayName(this.plugin.utils().format("&cExit Trade?"));
		confirmEsc.setItemMeta(confirmEsc_meta);
		for (int x = 0; x < 4; x++)
			inv.setItem(36 + x, confirmEsc);
		player.openInventory(inv);
	}

	/**
	 * The main event that governs closing the trade inventory.
	 *
	 * @param e The event.
	 */
	@EventHandler
	public void onClose(final InventoryCloseEvent e) {
		final Player player = (Player) e.getPlayer();

		final HashMap<Player, Boolean> confirmationMap = this.plugin.getVariables().getConfirmationMap();

		// Closes by players outside the confirmation map are ignored. The click listener removes
		// both players from it before closing menus when a trade completes, so those closes do
		// nothing here.
		if (confirmationMap.containsKey(player)) {

			final HashMap<Player, Player> trackingMap = this.plugin.getVariables().getTradeTrackingMap();
			// Used to determine who the players are.
			final Player[] playerArray = this.plugin.utils().determineRequesterReceiver(trackingMap, null, null, null, player);
			final Player requester = playerArray[0];
			final Player receiver = playerArray[1];
			final Player other = playerArray[2];

			// After a menu titled Repair closes, the player is sent back to the trade a tick
			// later.
			if (e.getInventory().getTitle().equals("Repair")) {
				this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
					@Override
					public void run() {
						// container.crafting is the title of the player's own inventory view, so
						// the reopen happens only if nothing else was opened during that tick.
						if (player.getOpenInventory().getTitle().equals("container.crafting")) {
							player.openInventory(ListenerCloseEvent.this.plugin.utils().getTradingMenu(player, other));
						}
					}
				}, 1);
			}
			else
				if (confirmationMap.get(player)) {
					// The running countdown is cancelled before readiness is cleared, because the
					// check reads both flags. Both menus are then rebuilt so that neither shows
					// stale bars.
					this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
						@Override
						public void run() {
							if (player.getOpenInventory().getTitle().equals("container.crafting")) {
								final HashMap<Player, Boolean> confirmationMap = ListenerCloseEvent.this.plugin.getVariables().getConfirmationMap();
								if (confirmationMap.get(player) && confirmationMap.get(other)) ListenerCloseEvent.this.plugin.getServer().getScheduler().cancelTask(ListenerCloseEvent.this.plugin.getListenerClickEvent().removeConfirmTradeCountdown(requester));
								ListenerCloseEvent.this.plugin.getVariables().setConfirmationMap(player, false);
								player.openInventory(ListenerCloseEvent.this.plugin.utils().getTradingMenu(player, other));
								other.openInventory(ListenerCloseEvent.this.plugin.utils().getTradingMenu(other, player));
							}
						}
					}, 1);
				}
				else {
					// With check-confirm-on-esc set, the player gets the exit prompt instead of
					// leaving.
					if (this.plugin.getConfig().getBoolean("check-confirm-on-esc")) {
						this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
							@Override
							public void run() {
								if (player.getOpenInventory().getTitle().equals("container.crafting")) {
									ListenerCloseEvent.this.createConfirm(player, other);
								}
							}
						}, 1);

					}
					else
						this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
							@Override
							public void run() {
								if (player.getOpenInventory().getTitle().equals("container.crafting")) {
									// Without the prompt the trade ends at once, and the partner's
									// menu is closed as well.
									ListenerCloseEvent.this.plugin.utils().preInventoryClose(requester, receiver, other, player);
									other.closeInventory();
								}
							}
						}, 1);
				}
		}

	}

}
