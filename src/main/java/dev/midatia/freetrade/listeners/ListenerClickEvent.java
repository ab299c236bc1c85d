/*
 * Handles clicks by players who are in a trade, keeping each player's offer grid (columns 0-3 of
 * the top four rows) editable and treating the rest of the 54-slot menu as buttons. Grid clicks
 * and shift-clicks from the player's own inventory go to the plugin's grid updater, and the
 * status, currency and exit panes in the bottom rows drive readiness and trade actions. When both
 * players are ready, a repeating task fills the middle column one pane per run and then swaps the
 * offered items and currencies, clears the shared trade maps and closes both menus. The
 * countdown's task id is kept here under the requester so that the close listener can cancel it as
 * well.
 */
package dev.midatia.freetrade.listeners;

import dev.midatia.freetrade.FreeTrade;
import dev.midatia.freetrade.utils.Materials;
import dev.midatia.freetrade.utils.Sounds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The click event.
 * <p>
 * Controls clicking in the trade inventory.
 *
 */
public class ListenerClickEvent implements Listener {

	private final FreeTrade plugin; // So we can access methods.

	/**
	 * Instantiates the listener class.
	 *
	 * @param plugin The main class.
	 */
	public ListenerClickEvent(final FreeTrade plugin) {
		this.plugin = plugin;
	}

	private File langfile;
	/**
	 * Only reloadFiles loads this, so lang stays null until it runs, and the countdown reads its
	 * trade-complete messages from it.
	 */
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
	 * Task ids of running trade countdowns, keyed by the trade's requester so that a click or
	 * close by either partner finds the same entry.
	 */
	private final HashMap<Player, Integer> confirmTradeCountdown = new HashMap<>();

	/**
	 * Removes a trade's confirmation countdown id, for the caller to cancel the task.
	 *
	 * @param requester The trade's requester.
	 * @return The task id of the confirmation countdown.
	 */
	public int removeConfirmTradeCountdown(final Player requester) {
		// Unboxing the removed Integer throws NullPointerException when no countdown is stored, so
		// callers first check that both players are confirmed, which is the state in which a
		// countdown was started.
		return this.confirmTradeCountdown.remove(requester);
	}

	/**
	 * The main click event for the trading inventory.
	 *
	 * @param e The event.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onClick(final InventoryClickEvent e) {

		final Player player = (Player) e.getWhoClicked();

		// Only players in the confirmation map are trading; clicks by anyone else pass through
		// untouched.
		if (this.plugin.getVariables().getConfirmationMap().containsKey(player)) {

			final HashMap<Player, Player> trackingMap = this.plugin.getVariables().getTradeTrackingMap();
			// Used to determine who the players are.
			final Player[] playerArray = this.plugin.utils().determineRequesterReceiver(trackingMap, null, null, null, player);
			// Index 0 is the requester, 1 the receiver and 2 the clicker's partner, as the code
			// below uses them.
			final Player requester = playerArray[0];
			final Player receiver = playerArray[1];
			final Player other = playerArray[2];

			final int clickSlot = e.getRawSlot();
			final ItemStack clickItem = e.getCurrentItem();

			// An empty slot gives a null current item, and the exception this raises is swallowed
			// so the click still goes through the checks below; a barrier click instead reopens a
			// fresh trading menu.
			try {
				if (e.getCurrentItem().getType().equals(Materials.BARRIER.parseMaterial())) {
					e.setCancelled(true);
					player.openInventory(this.plugin.utils().getTradingMenu(player, other));
					return;
				}
			}
			catch (Exception ex) {
			}

			// While both players are ready every click is cancelled, which freezes the offers
			// during the countdown; later branches test e.isCancelled() to detect this.
			if (this.plugin.getVariables().getConfirmationMap().get(player) && this.plugin.getVariables().getConfirmationMap().get(other)) { e.setCancelled(true); }

			// Cancels every top-slot click outside the player's own grid: rows 36-53, the
			// partner's columns 5-8 of the first four rows, and the divider at 4, 13, 22 and 31.
			// For example, slot 40 is cancelled and slot 2 is not.
			if ((35 < clickSlot && clickSlot < 54) || (4 < clickSlot && clickSlot < 9) || (13 < clickSlot && clickSlot < 18) || (22 < clickSlot && clickSlot < 27) || (31 < clickSlot && clickSlot < 36) || (clickSlot == 4 || clickSlot == 13 || clickSlot == 22 || clickSlot == 31)) {
				e.setCancelled(true);
			}

			// Get action
			final InventoryAction clickAction = e.getAction();

			final Inventory playerInv = e.getInventory();
			// The partner's top inventory is taken to be their trade menu, and the status bars are
			// mirrored into it.
			final Inventory otherInv = other.getOpenInventory().getTopInventory();

			if (clickAction.equals(InventoryAction.COLLECT_TO_CURSOR)) e.setCancelled(true);

			// Clicks outside the offer grid, including raw slots 54 and up in the player's own
			// inventory, take this branch. A grid click such as slot 10 (8 < 10 < 13) falls
			// through to the item-tracking branches further down.
			if (!((clickSlot < 4) || ((8 < clickSlot) && (clickSlot < 13)) || ((17 < clickSlot) && (clickSlot < 22)) || ((26 < clickSlot) && (clickSlot < 31)))) {

				if (clickSlot <= 53) {

					// Slots 36-39 hold the player's status bar, and the pane's durability picks
					// the branch: 4 marks the player ready, 5 withdraws readiness, 14 is the exit
					// prompt.
					if (35 < clickSlot && clickSlot < 40) {
						if (clickItem.getDurability() == 4) {
							// The ready bar fills slots 36-39 of the player's menu. The meta is
							// then reworded, and the same stack goes into slots 41-44 of the
							// partner's menu, where the partner sees this player's status.
							this.plugin.getVariables().setConfirmationMap(player, true);
							final HashMap<Player, Boolean> confirmationMap = this.plugin.getVariables().getConfirmationMap();
							final ItemStack ready = new ItemStack(Materials.LIME_STAINED_GLASS_PANE.parseItem());
							final ItemMeta ready_meta = ready.getItemMeta();
							final List<String> ready_lore = new ArrayList<>();
							ready_lore.add(this.plugin.utils().format("&7Click again to cancel."));
							ready_meta.setLore(ready_lore);
							ready_meta.setDisplayName(this.plugin.utils().format("&aYou are ready!"));
							ready.setItemMeta(ready_meta);
							for (int x = 36; x < 40; x++)
								playerInv.setItem(x, ready);
							ready_lore.clear();
							ready_lore.add(this.plugin.utils().format("&7They can cancel any time."));
							// The partner's copy of the bar names the player who clicked.
							ready_meta.setDisplayName(this.plugin.utils().format("&a" + player.getName() + " is ready!"));
							ready_meta.setLore(ready_lore);
							ready.setItemMeta(ready_meta);
							for (int readySlot = 41; readySlot < 45; readySlot++)
								otherInv.setItem(readySlot, ready);
							// The countdown starts only on the second confirmation, and it is
							// stored under the requester no matter which player confirmed last.
							if (confirmationMap.get(player) && confirmationMap.get(other)) {
								final ItemStack counter = new ItemStack(Materials.BLACK_STAINED_GLASS_PANE.parseItem());
								final ItemMeta counter_meta = counter.getItemMeta();
								counter_meta.setDisplayName(" ");
								counter_meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
								counter.setItemMeta(counter_meta);
								// The hidden enchantment makes the countdown panes glow, which
								// sets them apart from the plain black divider panes that the
								// not-ready branch restores.
								counter.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
								// Runs first with no delay and then every 10 ticks. The slot field
								// walks 4, 13, 22, 31, 40, 49, so six panes are placed and the
								// seventh run (slot 58) completes the trade 60 ticks after
								// confirmation.
								this.confirmTradeCountdown.put(requester, this.plugin.getServer().getScheduler().scheduleSyncRepeatingTask(this.plugin, new Runnable() {

									private int slot = 4;

									@Override
									public void run() {
										if (this.slot > 49) {

											player.sendMessage(ListenerClickEvent.this.plugin.utils().formatLang(ListenerClickEvent.this.lang.getString("trade-complete-header")));
											other.sendMessage(ListenerClickEvent.this.plugin.utils().formatLang(ListenerClickEvent.this.lang.getString("trade-complete-header")));

											String itemName;
											final HashMap<Player, List<ItemStack>> offeredItems = ListenerClickEvent.this.plugin.getVariables().getOfferedItemsMap();

											if (offeredItems.get(player) != null) {
												for (final ItemStack item : offeredItems.get(player)) {
													// Builds a display name from the material:
													// DIAMOND_SWORD becomes diamond sword and then
													// Diamond Sword with a trailing space. The words off
													// and on are dropped, and words starting with o keep
													// a lowercase first letter.
													itemName = item.getType().toString();
													itemName = itemName.toLowerCase().replace("_", " ");
													final String[] itemNameSplit = itemName.split("\\s+");
													itemName = "";
													for (int x = 0; x < itemNameSplit.length; x++) {
														String nameSection = itemNameSplit[x];
														if (!nameSection.equals("off") && !nameSection.equals("on")) {
															final String nameFirstChar = nameSection.substring(0, 1);
															if (!nameSection.startsWith("o")) nameSection = nameSection.replaceFirst(nameFirstChar, nameFirstChar.toUpperCase());
															itemName = itemName + nameSection + " ";
														}
													}
													// Items one player offered go to the other player's
													// inventory. If that inventory is full, the leftover
													// that addItem returns is dropped at their feet.
													ListenerClickEvent.this.plugin.utils().giveOrDrop(other, item);
													// The receiving player gets one message per stack,
													// with its name and amount filled into the
													// trade-complete-item text.
													other.sendMessage(ListenerClickEvent.this.plugin.utils().format(ListenerClickEvent.this.lang.getString("trade-complete-item").replace("{ITEM}", itemName).replace("{ITEMAMOUNT}", Integer.toString(item.getAmount()))));
												}
											}

											if (offeredItems.get(other) != null) {
												for (final ItemStack item : offeredItems.get(other)) {
													itemName = item.getType().toString();
													itemName = itemName.toLowerCase().replace("_", " ");
													final String[] itemNameSplit = itemName.split("\\s+");
													itemName = "";
													for (int x = 0; x < itemNameSplit.length; x++) {
														String nameSection = itemNameSplit[x];
														if (!nameSection.equals("off") && !nameSection.equals("on")) {
															final String nameFirstChar = nameSection.substring(0, 1);
															if (!nameSection.startsWith("o")) nameSection = nameSection.replaceFirst(nameFirstChar, nameFirstChar.toUpperCase());
															itemName = itemName + nameSection + " ";
														}
													}
													// Mirror of the loop above: the partner's offered
													// stacks go to the clicking player.
													ListenerClickEvent.this.plugin.utils().giveOrDrop(player, item);
													player.sendMessage(ListenerClickEvent.this.plugin.utils().format(ListenerClickEvent.this.lang.getString("trade-complete-item").replace("{ITEM}", itemName).replace("{ITEMAMOUNT}", Integer.toString(item.getAmount()))));
												}
											}
											// Called once per direction with the two players
											// swapped.
											ListenerClickEvent.this.plugin.utils().distributeCurrency(player, other);
											ListenerClickEvent.this.plugin.utils().distributeCurrency(other, player);
											ListenerClickEvent.this.plugin.getVariables().getOfferedItemsMap().remove(player);
											ListenerClickEvent.this.plugin.getVariables().getOfferedItemsMap().remove(other);
											ListenerClickEvent.this.plugin.getVariables().getOfferedCurrencyMap().remove(player);
											ListenerClickEvent.this.plugin.getVariables().getOfferedCurrencyMap().remove(other);
											// The confirmation entries must go before the menus
											// close: closing fires the close listener, which acts
											// only for players still in this map.
											ListenerClickEvent.this.plugin.getVariables().getConfirmationMap().remove(player);
											ListenerClickEvent.this.plugin.getVariables().getConfirmationMap().remove(other);
											ListenerClickEvent.this.plugin.getVariables().removeTradeTracker(requester, receiver);
											player.closeInventory();
											other.closeInventory();
											// The task cancels itself by the id kept under this
											// trade's requester.
											ListenerClickEvent.this.plugin.getServer().getScheduler().cancelTask(ListenerClickEvent.this.confirmTradeCountdown.remove(requester));
											return;
										}
										// Each run plays a click to both players at the clicker's
										// location and adds one glowing pane to the divider column
										// of both open menus.
										player.playSound(player.getLocation(), Sounds.CLICK.bukkitSound(), 1, 1);
										other.playSound(player.getLocation(), Sounds.CLICK.bukkitSound(), 1, 1);
										player.getOpenInventory().setItem(this.slot, counter);
										other.getOpenInventory().setItem(this.slot, counter);
										player.updateInventory();
										other.updateInventory();
										this.slot = this.slot + 9;
									}
								}, 0, 10));
							}
						}
						else if (clickItem.getDurability() == 5) {
							final HashMap<Player, Boolean> confirmationMap = this.plugin.getVariables().getConfirmationMap();
							// The running countdown is cancelled before readiness is cleared.
							// After setConfirmationMap(false) this check would fail and the stored
							// id would stay behind.
							if (confirmationMap.get(player) && confirmationMap.get(other)) this.plugin.getServer().getScheduler().cancelTask(this.removeConfirmTradeCountdown(requester));
							this.plugin.getVariables().setConfirmationMap(player, false);
							final ItemStack confirmBar = new ItemStack(Materials.YELLOW_STAINED_GLASS_PANE.parseItem());
							final ItemMeta confirmBar_meta = confirmBar.getItemMeta();
							final List<String> confirmBar_lore = new ArrayList<>();
							confirmBar_meta.setDisplayName(this.plugin.utils().format("&eYou are not ready!"));
							confirmBar_lore.add(this.plugin.utils().format("&7Click to confirm trade."));
							confirmBar_meta.setLore(confirmBar_lore);
							confirmBar.setItemMeta(confirmBar_meta);
							if (!this.plugin.getVariables().getConfirmationMap().get(player)) for (int x = 36; x < 40; x++)
								playerInv.setItem(x, confirmBar);
							confirmBar_meta.setDisplayName(this.plugin.utils().format("&e" + player.getName() + " is not ready!"));
							confirmBar_lore.clear();
							confirmBar_lore.add(this.plugin.utils().format("&7Wait for them to confirm."));
							confirmBar_meta.setLore(confirmBar_lore);
							confirmBar.setItemMeta(confirmBar_meta);
							if (!this.plugin.getVariables().getConfirmationMap().get(player)) for (int x = 41; x < 45; x++)
								otherInv.setItem(x, confirmBar);
							// Plain black panes overwrite slots 4 to 49 in steps of 9, which wipes
							// any countdown progress from both menus.
							final ItemStack blackBar = new ItemStack(Materials.BLACK_STAINED_GLASS_PANE.parseItem());
							final ItemMeta blackBar_meta = blackBar.getItemMeta();
							blackBar_meta.setDisplayName(" ");
							blackBar.setItemMeta(blackBar_meta);
							for (int x = 4; x <= 49; x = x + 9) {
								playerInv.setItem(x, blackBar);
								otherInv.setItem(x, blackBar);
								player.updateInventory();
								other.updateInventory();
							}
						}
						else if (clickItem.getDurability() == 14) {
							// Left click reopens a fresh menu and shift-left ends the trade; other
							// click types do nothing.
							final ClickType clickType = e.getClick();
							if (clickType.equals(ClickType.LEFT)) player.openInventory(this.plugin.utils().getTradingMenu(player, other));
							else if (clickType.equals(ClickType.SHIFT_LEFT)) {
								// Deferred one tick so that the menus are not closed while this
								// click event is still being handled.
								this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
									@Override
									public void run() {
										ListenerClickEvent.this.plugin.utils().preInventoryClose(requester, receiver, other, player);
										player.closeInventory();
										other.closeInventory();
									}
								}, 1);
							}
						}
					}
					else if (44 < clickSlot && clickSlot < 49) if (!this.plugin.getVariables().getConfirmationMap().get(player)) {
						// Slots 45-48 start entry of money, exp, mobcoins and mcmmo offers. Each
						// works only while the player is not ready and only when its config flag
						// is on, and money and mobcoins also need their plugin enabled.
						if (clickSlot == 45 && this.plugin.isVaultEnabled() && this.plugin.getConfig().getBoolean("enable-money-trading")) this.plugin.utils().enterCurrency(45, player, other, "money");
						else if (clickSlot == 46 && this.plugin.getConfig().getBoolean("enable-exp-trading")) this.plugin.utils().enterCurrency(46, player, other, "exp");
						else if (clickSlot == 47 && this.plugin.isMobCoinsEnabled() && this.plugin.getConfig().getBoolean("enable-mobcoin-trading")) this.plugin.utils().enterCurrency(47, player, other, "mobcoins");
						else
							if (clickSlot == 48 && this.plugin.getConfig().getBoolean("enable-mcmmo-trading")) this.plugin.utils().enterCurrency(48, player, other, "mcmmo");
					}
				}
				else { // Catch for shift click; while both players are ready the click is cancelled and moves nothing.
					// Shift-clicks from the player's own inventory are cancelled and moved by hand
					// into the first empty grid slot, in the listed order; if all 16 are full,
					// nothing moves. e.getSlot() is the slot within the bottom inventory, unlike
					// the raw slot.
					if (clickAction.equals(InventoryAction.MOVE_TO_OTHER_INVENTORY) && !e.isCancelled()) {
						e.setCancelled(true);
						final int[] tradeSlots = { 0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30 };
						for (int x = 0; x < tradeSlots.length; x++)
							if (playerInv.getItem(tradeSlots[x]) == null) {
								playerInv.setItem(tradeSlots[x], e.getCurrentItem());
								player.getOpenInventory().getBottomInventory().setItem(e.getSlot(), null);
								break;
							}
						// Resyncs the offer after the move, whether or not a free slot was found.
						this.plugin.utils().updateGrid(player, playerInv, otherInv);
					}
				}

			}
			// While both players are ready the click is cancelled, so the offer stays as it is.
			else if (e.isCancelled()) return;
			else if (clickAction.equals(InventoryAction.PLACE_ALL) || clickAction.equals(InventoryAction.PLACE_ONE)) {
				// Placing is handled a tick later, after the click has been applied, so the
				// updater sees the item that now sits in the slot.
				this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
					@Override
					public void run() {
						ListenerClickEvent.this.plugin.utils().updateGrid("placing", e.getCurrentItem(), clickSlot, player, other);
					}
				}, 1);
			}
			else if (clickAction.equals(InventoryAction.SWAP_WITH_CURSOR) || clickAction.equals(InventoryAction.PICKUP_HALF)) {

				// The old item is dropped from the offered list now, while the slot still holds
				// it, and the slot's new contents are added back a tick later.
				this.plugin.getVariables().getOfferedItemsMap().get(player).remove(e.getCurrentItem());
				this.plugin.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
					@Override
					public void run() {
						ListenerClickEvent.this.plugin.utils().updateGrid("placing", e.getCurrentItem(), clickSlot, player, other);
					}
				}, 1);

			}
			else if (clickAction.equals(InventoryAction.PICKUP_ALL) || clickAction.equals(InventoryAction.PICKUP_ONE)) {
				// Picking up is handled at once, while the slot still holds the item being
				// removed.
				this.plugin.utils().updateGrid("picking", e.getCurrentItem(), clickSlot, player, other);
			}
			else
				if (clickAction.equals(InventoryAction.MOVE_TO_OTHER_INVENTORY)) this.plugin.utils().updateGrid(player, playerInv, otherInv);

		}

	}

}
