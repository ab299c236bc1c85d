/*
 * Exercises the /trade command from chat, one console line at a time, and checks what each player
 * is told. Some tests also check the saved userdata and the plugin's request-tracking map. The
 * scenarios cover the files written on enable, permissions, help and about, reload, toggle and
 * block lists, and the request lifecycle: expiry, cancel, accept and decline. The last test checks
 * the order in which the refusal checks run for a new request.
 */
package dev.midatia.freetrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Each test starts from a wiped plugins folder with alice and bob online as operators.
 */
class CommandTradeTest extends ServerTest {

    @Test
    void enablingWritesTheFilesAndRegistersTrade() {
        // All three files must exist straight after enable, before any command runs.
        for (String name : new String[] {"config.yml", "lang.yml", "userdata.yml"}) {
            assertTrue(new File("plugins/FreeTrade/" + name).isFile(), name);
        }
        // The namespaced label reaches the same command as plain /trade.
        run("alice /freetrade:trade");
        assertTold(alice, "TRADE ⎜ Use /trade <player> to trade");
    }

    @Test
    void tradeAloneShowsTheInfoLineOrTheNoPermissionLine() {
        // carol joins without "op", so she has no permission until the grant on the next lines.
        Player carol = join("carol");
        run("alice /trade", "carol /trade");
        assertTold(alice, "Use /trade <player>");
        // Compares the whole list, so the denial must be the only line carol received.
        assertEquals(Arrays.asList("You do not have permission to do that."), carol.getMessages());
        // The grant takes effect without rejoining.
        run("carol grant freetrade.trade", "carol /trade");
        assertTold(carol, "Use /trade <player>");
    }

    @Test
    void helpSuggestsEachCommand() {
        run("alice /trade help");
        // Each help line must carry a suggest-command click holding its own command, rendered into
        // the message text.
        for (String command : new String[] {"/trade <player>", "/trade block|unblock <player>", "/trade toggle", "/trade help", "/trade reload", "/trade about"}) {
            assertTold(alice, "(click: SUGGEST_COMMAND " + command + ")");
        }
        assertTold(alice, "(Hover for more info!)");
    }

    @Test
    void aboutShowsTheVersionAndALinkThatOpens() {
        run("alice /trade about");
        assertTold(alice, "freeTrade (Ver. 1.0.0)");
        assertTold(alice, "Come join us on Discord! (Click) (click: OPEN_URL https://chat.example/invite)");
    }

    @Test
    void reloadShowsAnEditedLangLine() throws Exception {
        // The edit only reaches disk; the plugin sees it after reload. {PREFIX} must come back
        // filled as "TRADE ⎜ ".
        edit("FreeTrade/lang.yml", "trade-info", "{PREFIX}&7Edited info.");
        run("alice /trade reload", "alice /trade");
        assertTold(alice, "Reloaded freeTrade.");
        // Checks the last message, so the edited line must be what /trade alone prints after
        // reload.
        assertEquals("TRADE ⎜ Edited info.", alice.getMessages().get(alice.getMessages().size() - 1));
    }

    @Test
    void toggleFlipsSavesAndRefusesRequestsBothWays() {
        String path = "playerdata." + bob.getUniqueId() + ".toggle";
        run("bob /trade toggle");
        assertTold(bob, "Trade requests are now disabled.");
        // The default passed is true, the opposite of the expected value, so a missing key fails
        // the check instead of passing.
        assertFalse(file("FreeTrade/userdata.yml").getBoolean(path, true));

        // A toggled-off player is refused in both directions, as target and as sender.
        run("alice /trade bob", "bob /trade alice");
        assertTold(alice, "bob does not accept trade requests.");
        assertTold(bob, "You have trades disabled, so you cannot trade with alice.");
        // A refused request leaves no tracking entry for the sender.
        assertNull(plugin().getVariables().getTradeTrackingMap().get(alice));

        run("bob /trade toggle", "alice /trade bob");
        assertTold(bob, "Trade requests are now enabled.");
        // The default is false here for the same reason: only a stored true passes.
        assertTrue(file("FreeTrade/userdata.yml").getBoolean(path, false));
        assertTold(alice, "Trade request sent to bob.");
    }

    @Test
    void blockAndUnblockSaveTheListAndRefuseRequestsBothWays() {
        // The blocked list is stored as UUID strings under the blocker's entry.
        String path = "playerdata." + bob.getUniqueId() + ".blocked";
        run("bob /trade block");
        assertTold(bob, "Usage: /trade block <player>");
        run("bob /trade block bob", "bob /trade block nobody");
        assertTold(bob, "You cannot block yourself.");
        assertTold(bob, "nobody is not online.");

        // The second block is a duplicate: the list keeps one entry and bob is told it already
        // exists.
        run("bob /trade block alice", "bob /trade block alice");
        assertTold(bob, "You blocked trade requests from alice.");
        assertTold(bob, "alice is already blocked.");
        assertEquals(Arrays.asList(alice.getUniqueId().toString()), file("FreeTrade/userdata.yml").getList(path));

        run("alice /trade bob", "bob /trade alice");
        assertTold(alice, "bob has blocked your trade requests.");
        assertTold(bob, "You have blocked alice.");

        run("bob /trade unblock alice", "bob /trade unblock alice", "alice /trade bob");
        assertTold(bob, "You unblocked trade requests from alice.");
        assertTold(bob, "alice is not blocked.");
        // After unblock the list is empty but still present, since getList returns a list of size
        // 0.
        assertEquals(0, file("FreeTrade/userdata.yml").getList(path).size());
        assertTold(alice, "Trade request sent to bob.");
    }

    @Test
    void requestSendsTimersAndButtonsThenExpires() {
        run("alice /trade bob");
        assertTold(alice, "They have 30 seconds to answer.");
        assertTold(bob, "alice wants to trade with you.");
        assertTold(bob, "[ACCEPT] (click: RUN_COMMAND /freetrade:trade accept)");
        assertTold(bob, "[DECLINE] (click: RUN_COMMAND /freetrade:trade decline)");
        assertTold(bob, "You have 30 seconds to answer.");

        // wait counts ticks. At 20 ticks a second, 30 seconds is 600 ticks: tick 599 shows no
        // expiry and tick 600 does.
        run("wait 599");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("expired")));
        run("wait 1");
        assertTold(alice, "Your trade request to bob expired.");
        assertTold(bob, "The trade request from alice expired.");

        // The clear ensures the "sent" line comes from the new request, proving an expired request
        // frees alice to ask again.
        alice.getMessages().clear();
        run("alice /trade bob");
        assertTold(alice, "Trade request sent to bob.");
    }

    @Test
    void cancelWithdrawsTheRequest() {
        run("alice /trade cancel");
        assertTold(alice, "You have no pending trade request to cancel.");
        // The accept after the cancel finds nothing pending.
        run("alice /trade bob", "alice /trade cancel", "bob /trade accept");
        assertTold(alice, "You cancelled your trade request to bob.");
        assertTold(bob, "alice cancelled their trade request.");
        assertTold(bob, "You have no pending trade request.");
    }

    @Test
    void eachRequestKeepsItsOwnExpiry() {
        Player carol = join("carol op");
        join("dave op");
        // carol asks at tick 0 and alice at tick 100, then carol cancels. Waiting 600 reaches tick
        // 700, when alice's request expires, while carol's cancelled request never reports expiry.
        run("carol /trade dave", "wait 100", "alice /trade bob", "carol /trade cancel", "wait 600");
        assertTold(alice, "Your trade request to bob expired.");
        assertFalse(carol.getMessages().stream().anyMatch(m -> m.contains("expired")));

        alice.getMessages().clear();
        // Here alice asks at tick 0 and carol at tick 100, and bob accepts at once. By tick 700
        // carol's request has expired, but the accepted request neither expires nor leaves the
        // tracking map.
        run("alice /trade bob", "wait 100", "carol /trade dave", "bob /trade accept", "wait 600");
        assertTold(carol, "Your trade request to dave expired.");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("expired")));
        assertEquals(bob, plugin().getVariables().getTradeTrackingMap().get(alice));
    }

    @Test
    void acceptOpensBothMenusAndDeclineOpensNone() {
        run("alice /trade bob", "bob /trade decline");
        assertTold(bob, "You declined the trade request from alice.");
        assertTold(alice, "bob declined your trade request.");
        // After a decline, bob still has only his own crafting view open.
        assertEquals("container.crafting", bob.getOpenInventory().getTitle());

        // bob naming alice while she has a pending request to him opens the trade, just as accept
        // does.
        run("alice /trade bob", "bob /trade alice");
        assertEquals("alice              bob", alice.getOpenInventory().getTitle());
        assertEquals("bob                alice", bob.getOpenInventory().getTitle());
        // Fifty-four slots is six rows. Slot 36 is the player's own ready bar and 41 is the
        // partner's.
        assertEquals(54, alice.getOpenInventory().getTopInventory().getSize());
        assertEquals("You are not ready!", name(alice, 36));
        assertEquals("bob is not ready!", name(alice, 41));
        // Durability 4 is the yellow pane's data value.
        assertEquals(4, top(bob, 44).getDurability());
        // An accepted request is past its expiry timer.
        run("wait 600");
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("expired")));
    }

    @Test
    void anUnknownTwoWordSubcommandGetsTheUnknownLine() {
        run("alice /trade frobnicate bob");
        assertTold(alice, "Unknown command. Use /trade help.");
    }

    @Test
    void requestChecksRunInOrder() {
        Player carol = join("carol op");
        Player dave = join("dave op");
        // "ALICE" is still refused as self, so the name is matched regardless of case.
        run("alice /trade nobody", "alice /trade ALICE");
        assertTold(alice, "nobody is not online.");
        assertTold(alice, "You cannot trade with yourself.");

        // blocked is checked before toggled off
        run("bob /trade block alice", "bob /trade toggle", "alice /trade bob");
        assertTold(alice, "bob has blocked your trade requests.");
        // Only the block refusal appears, so the checks stop at the first refusal.
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("does not accept")));

        // alice already has an outgoing request when she asks dave, carol has an incoming request
        // when she asks dave, and dave is refused because carol is busy.
        run("alice /trade carol", "alice /trade dave", "carol /trade dave", "dave /trade carol");
        assertTold(alice, "You already sent a trade request to carol.");
        assertTold(carol, "You have a pending trade request from alice.");
        assertTold(dave, "carol already has a pending trade.");
        List<String> told = alice.getMessages();
        // The refusal is alice's final line, so no "sent" line to dave follows it.
        assertEquals("You already sent a trade request to carol.", told.get(told.size() - 1));
    }
}
