/*
 * Tests the trade menu after alice and bob have both accepted. Raw slots from 54 up reach the
 * clicker's own inventory. Slots 0 and up are the clicker's grid, which the partner sees five
 * columns to the right. Slot 36 is the ready bar, 41 the partner's bar, 45 to 48 the currency
 * buttons, and 50 to 53 the partner's offered currencies. The tests cover offering items and
 * currencies, settling after the countdown, stopping the countdown, ending the trade, dropping
 * overflow at the feet, and leaving out the currency plugins.
 */
package dev.midatia.freetrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import me.swanis.mobcoins.MobCoinsAPI;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TradeMenuTest extends ServerTest {

    private double money(Player player) {
        return FreeTrade.economy.getBalance(player);
    }

    /**
     * Credits are read straight from the other plugin's saved file, keyed by UUID.
     */
    private long credits(Player player) {
        return file("GuiRedeemMCMMO/config.yml").getLong("Storage." + player.getUniqueId() + ".Credits");
    }

    /**
     * Counts inventory slots 0 to 35 only, so armour and off-hand items are not counted.
     */
    private int count(Player player, Material type) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            count += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return count;
    }

    @Test
    void placedShiftClickedAndDraggedStacksShowInThePartnersGrid() {
        run("alice give diamond 5", "alice give iron_sword", "alice give gold_ingot 8");
        trade();
        // The stack is picked up from raw 54 and placed in grid slot 0. bob sees it at slot 5, the
        // grid shifted by five.
        run("alice click 54", "alice click 0", "wait 1");
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(bob, 5));

        // Shift-click moves the sword into the first free grid slot, 1, and empties inventory slot
        // 1; bob sees it at 6.
        run("alice click 55 shift", "wait 1");
        assertEquals(Material.IRON_SWORD, top(alice, 1).getType());
        assertNull(alice.getInventory().getItem(1));
        assertEquals(Material.IRON_SWORD, top(bob, 6).getType());

        // Dragging over two slots splits the 8 gold into 4 and 4, shown to bob at slots 7 and 8.
        run("alice click 56", "alice drag 2 3", "wait 1");
        assertEquals(new ItemStack(Material.GOLD_INGOT, 4), top(bob, 7));
        assertEquals(new ItemStack(Material.GOLD_INGOT, 4), top(bob, 8));
        // Four entries: the diamonds, the sword and the two gold halves, one per grid stack.
        assertEquals(4, plugin().getVariables().getOfferedItemsMap().get(alice).size());
    }

    @Test
    void currenciesOfferedThroughTheAnvilShowInBothMenus() {
        run("alice money 500", "alice exp 300", "alice mobcoins 40", "alice credits 70");
        trade();
        run("alice click 45", "wait 1");
        // The currency button opens an anvil, whose view title is "Repair".
        assertEquals("Repair", alice.getOpenInventory().getTitle());
        run("alice anvil 120", "alice click 2", "wait 2");
        offer(alice, 46, "100");
        offer(alice, 47, "15");
        offer(alice, 48, "30");
        // The remaining amount is derived: 500 minus the 120 offered is 380.
        assertTrue(lore(alice, 45).startsWith("Offering: $120.00|Remaining: $380.00|Total: $500.00"));
        assertTrue(lore(alice, 48).startsWith("Offering: 30|Remaining: 40|Total: 70"));
        assertEquals("alice is offering", name(bob, 50));
        // bob's slots 50 to 53 show alice's four offers; money shows without decimals here.
        assertEquals("$120|100 EXP|15 MobCoins|30 mcMMO Credits", lore(bob, 50) + "|" + lore(bob, 51) + "|" + lore(bob, 52) + "|" + lore(bob, 53));
        assertEquals("alice              bob", alice.getOpenInventory().getTitle());

        // A non-number turns the button into a barrier with a hint, and clicking it restores the
        // book.
        offer(alice, 46, "abc");
        assertEquals(Material.BARRIER, top(alice, 46).getType());
        assertTrue(lore(alice, 46).startsWith("Enter a whole number!"));
        run("alice click 46");
        assertEquals(Material.BOOK, top(alice, 46).getType());

        // 41 exceeds the 40 held, so the offer is refused and bob still sees the earlier 15.
        offer(alice, 47, "41");
        assertTrue(lore(alice, 47).startsWith("Insufficient funds! You|only have 40 MobCoins."));
        assertEquals("15 MobCoins", lore(bob, 52));
    }

    @Test
    void bothReadySettlesTheTradeAfterTheCountdown() {
        run("alice give diamond 5", "bob give gold_ingot 8", "alice money 500", "alice mobcoins 40", "bob exp 300", "bob credits 70");
        trade();
        run("alice click 54", "alice click 0", "bob click 54", "bob click 0", "wait 1");
        offer(alice, 45, "120");
        offer(alice, 47, "15");
        offer(bob, 46, "100");
        offer(bob, 48, "30");
        // Both are ready at tick 0. Nothing has settled after 60 ticks; the next tick settles the
        // trade.
        run("alice click 36", "bob click 36", "wait 60");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Trade complete")));
        run("wait 1");

        assertTold(bob, "+ 5x Diamond");
        assertTold(bob, "+ $120.00");
        assertTold(bob, "+ 15 MobCoins");
        assertTold(alice, "+ 8x Gold Ingot");
        assertTold(alice, "+ 100 EXP");
        assertTold(alice, "+ 30 mcMMO Credits");
        assertEquals(5, count(bob, Material.DIAMOND));
        assertEquals(8, count(alice, Material.GOLD_INGOT));
        // alice ends at 500 − 120 = 380 money and 40 − 15 = 25 coins. bob ends at 300 − 100 = 200
        // exp and 70 − 30 = 40 credits.
        assertEquals(380, money(alice));
        assertEquals(120, money(bob));
        assertEquals(25, MobCoinsAPI.getProfileManager().getProfile(alice).getMobCoins());
        assertEquals(15, MobCoinsAPI.getProfileManager().getProfile(bob).getMobCoins());
        assertEquals(100, alice.getTotalExperience());
        assertEquals(200, bob.getTotalExperience());
        assertEquals(30, credits(alice));
        assertEquals(40, credits(bob));
        // Settling clears all per-trade state and closes both menus.
        assertTrue(plugin().getVariables().getConfirmationMap().isEmpty());
        assertTrue(plugin().getVariables().getTradeTrackingMap().isEmpty());
        assertTrue(plugin().getVariables().getOfferedCurrencyMap().isEmpty());
        assertEquals("container.crafting", alice.getOpenInventory().getTitle());
        assertEquals("container.crafting", bob.getOpenInventory().getTitle());
    }

    @Test
    void unreadyingDuringTheCountdownStopsIt() {
        trade();
        run("alice click 36", "bob click 36", "wait 21");
        // Mid-countdown, slots 31 and 22 differ; after unready they are equal again.
        assertNotEquals(top(alice, 31), top(alice, 22));
        run("alice click 36", "wait 100");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Trade complete")));
        // The confirmation entry is kept but set back to false.
        assertFalse(plugin().getVariables().getConfirmationMap().get(alice));
        assertEquals(top(alice, 31), top(alice, 22));
        assertEquals("alice is not ready!", name(bob, 41));
    }

    @Test
    void twoCountdownsAtOnceSettleEachTradeOnce() {
        Player carol = join("carol op");
        join("dave op");
        trade();
        // The two countdowns start 5 ticks apart, and each trade settles exactly once.
        run("carol /trade dave", "dave /trade accept", "alice click 36", "bob click 36", "wait 5", "carol click 36", "dave click 36", "wait 200");
        assertEquals(1, alice.getMessages().stream().filter(m -> m.contains("Trade complete")).count());
        assertTold(carol, "Trade complete");
    }

    @Test
    void takingBackAnOfferedStackDuringTheCountdownLeavesItOffered() {
        run("alice give diamond 5");
        trade();
        // alice clicks her offered stack at tick 20 of the countdown, yet bob still receives all 5
        // diamonds.
        run("alice click 54", "alice click 0", "wait 1", "alice click 36", "bob click 36", "wait 20", "alice click 0", "wait 41");
        assertEquals(5, count(bob, Material.DIAMOND));
    }

    @Test
    void whatAFullInventoryCannotTakeIsDroppedAtThePlayersFeet() {
        run("alice give diamond 5");
        trade();
        // 2304 is 36 × 64, so bob's 36 slots are full of cobblestone and the diamonds drop
        // instead.
        run("alice click 54", "alice click 0", "wait 1", "bob give cobblestone 2304", "alice click 36", "bob click 36", "wait 61");
        assertEquals(Arrays.asList(new ItemStack(Material.DIAMOND, 5)), server.getWorlds().get(0).getGround());

        // bob offers one cobblestone stack and refills the freed slot. When alice quits, the
        // returned stack finds no room and drops.
        run("bob /trade alice", "alice /trade accept", "bob click 54", "bob click 0", "wait 1", "bob give cobblestone 64", "alice quit");
        assertEquals(Arrays.asList(new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.COBBLESTONE, 64)), server.getWorlds().get(0).getGround());
    }

    @Test
    void escAsksFirstThenLeftClickGoesOnAndShiftClickEnds() {
        run("alice give diamond 5", "bob give gold_ingot 8");
        trade();
        run("alice click 54", "alice click 0", "bob click 54", "bob click 0", "wait 1", "alice esc", "wait 1");
        // Esc turns the bar into a red pane (14) asking to exit. A left click brings back the
        // yellow pane (4) with the offer intact.
        assertEquals(14, top(alice, 36).getDurability());
        assertEquals("Exit Trade?", name(alice, 36));
        run("alice click 36");
        assertEquals(4, top(alice, 36).getDurability());
        assertEquals(Material.DIAMOND, top(alice, 0).getType());

        // A shift-click on the exit prompt ends the trade and hands each player's items back.
        run("alice esc", "wait 1", "alice click 36 shift", "wait 1");
        assertTold(alice, "You ended the trade.");
        assertTold(bob, "alice ended the trade.");
        assertEquals("container.crafting", bob.getOpenInventory().getTitle());
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(8, count(bob, Material.GOLD_INGOT));
        assertTrue(plugin().getVariables().getConfirmationMap().isEmpty());
    }

    @Test
    void escEndsAtOnceWithoutTheConfirmStep() throws Exception {
        // With the confirm step off, esc ends the trade at once for both players.
        edit("FreeTrade/config.yml", "check-confirm-on-esc", false);
        run("alice /trade reload");
        trade();
        run("alice esc", "wait 1");
        assertTold(bob, "alice ended the trade.");
        assertEquals("container.crafting", bob.getOpenInventory().getTitle());
        assertEquals("container.crafting", alice.getOpenInventory().getTitle());
    }

    @Test
    void closingWhileReadyUnreadiesAndReopensBothMenus() {
        trade();
        // alice closes her menu at tick 11. Only she is unreadied; bob's own bar still says he is
        // ready.
        run("alice click 36", "bob click 36", "wait 11", "alice esc", "wait 100");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Trade complete")));
        assertFalse(plugin().getVariables().getConfirmationMap().get(alice));
        assertEquals("You are not ready!", name(alice, 36));
        assertEquals("alice is not ready!", name(bob, 41));
        assertEquals("You are ready!", name(bob, 36));
    }

    @Test
    void quittingMidTradeEndsItAndReturnsTheItems() {
        run("alice give diamond 5", "bob give gold_ingot 8");
        trade();
        run("alice click 54", "alice click 0", "bob click 54", "bob click 0", "wait 1", "bob quit");
        assertTold(alice, "bob ended the trade.");
        assertEquals("container.crafting", alice.getOpenInventory().getTitle());
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(8, count(bob, Material.GOLD_INGOT));
        assertNull(server.getPlayer("bob"));
    }

    @Test
    void quittingDuringTheCountdownStopsIt() {
        trade();
        run("alice click 36", "bob click 36", "wait 21", "bob quit", "wait 100");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Trade complete")));
        // No menu panes ended up in alice's inventory after the countdown stopped.
        assertEquals(0, count(alice, Material.STAINED_GLASS_PANE));
    }

    @Test
    void aCurrencyThePayerNoLongerHasIsNeitherTakenNorGiven() {
        run("alice money 500", "alice exp 300");
        trade();
        offer(alice, 45, "120");
        offer(alice, 46, "100");
        // alice drops to 50 after offering 120, so the money is skipped at settlement while the
        // exp still moves.
        run("alice money 50", "alice click 36", "bob click 36", "wait 61");
        assertTold(bob, "+ 100 EXP");
        assertFalse(bob.getMessages().stream().anyMatch(m -> m.contains("$")));
        assertEquals(50, money(alice));
        assertEquals(0, money(bob));
    }

    @Test
    void withoutVaultOrSuperMobCoinsTheirSlotsAreCovered() throws Exception {
        // Restarts without the money and mob-coin plugins. Their own slots, 45 and 47, and their
        // partner slots, 50 and 52, become white panes (data 0).
        start("Vault", "SuperMobCoins");
        trade();
        for (int slot : new int[] {45, 47, 50, 52}) {
            assertEquals(new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 0), new ItemStack(top(alice, slot).getType(), 1, top(alice, slot).getDurability()));
        }
        // Clicking the covered slots opens no anvil, and the exp button still shows its book.
        run("alice click 45", "alice click 47", "wait 2");
        assertEquals("alice              bob", alice.getOpenInventory().getTitle());
        assertEquals(Material.BOOK, top(alice, 46).getType());
    }

    @Test
    void clickingTheDividerLeavesThePartnersMenuAlone() {
        run("bob give gold_ingot 8");
        trade();
        // bob's grid slot 9 shows at alice's 14. alice's click on divider slot 4 changes neither.
        run("bob click 54", "bob click 9", "wait 1", "alice click 4", "wait 1");
        assertEquals(new ItemStack(Material.GOLD_INGOT, 8), top(bob, 9));
        assertEquals(new ItemStack(Material.GOLD_INGOT, 8), top(alice, 14));
    }

    @Test
    void theReadyBarInThePartnersMenuNamesWhoClicked() {
        trade();
        // Each click toggles the bar, and the partner's copy names who clicked.
        run("bob click 36");
        assertEquals("bob is ready!", name(alice, 41));
        run("bob click 36");
        assertEquals("bob is not ready!", name(alice, 41));
    }
}
