/*
 * Base for the plugin's tests. Before each test it deletes the plugins folder, starts the server
 * with any named plugins left out, and joins alice and bob as operators. Test steps are console
 * lines sent through run. The helpers read the players' open menus and chat, and read or edit YAML
 * files under plugins. After each test, every message alice and bob received is checked for
 * unfilled placeholders.
 */
package dev.midatia.freetrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server as the console does, in the test's working directory, with alice and
 * bob online as operators; steps are console lines.
 */
abstract class ServerTest {

    Server server;
    Main console;
    Player alice;
    Player bob;

    /**
     * Tests that need plugins left out call start again with their names.
     */
    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    /**
     * without lists the names of plugins the server should not load.
     */
    void start(String... without) throws Exception {
        Path plugins = Paths.get("plugins");
        if (Files.exists(plugins)) {
            try (Stream<Path> paths = Files.walk(plugins)) {
                // Reverse order lists each child before its directory, so every directory is
                // already empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        server = Main.start(Arrays.asList(without));
        console = new Main(server);
        alice = join("alice op");
        bob = join("bob op");
    }

    /** Whatever a test sends, no message shows an unfilled placeholder or a missing lang line. */
    @AfterEach
    void noUnfilledMessages() {
        // Only alice and bob are checked; players joined inside a test are not.
        for (Player player : new Player[] {alice, bob}) {
            for (String message : player.getMessages()) {
                assertFalse(message.contains("{") || message.contains("null"), message);
            }
        }
    }

    Player join(String line) {
        console.run("join " + line);
        // The player's name is the first word of the join line, so "carol op" returns carol.
        return server.getPlayer(line.split(" ")[0]);
    }

    void run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
    }

    FreeTrade plugin() {
        return (FreeTrade) server.getPluginManager().getPlugin("FreeTrade");
    }

    /** alice asks bob, bob accepts: both have the trade menu open. */
    void trade() {
        run("alice /trade bob", "bob /trade accept");
    }

    /** Types an amount into the anvil that a currency slot opens, and clicks its output. */
    void offer(Player player, int slot, String amount) {
        // Clicking the slot opens the anvil a tick later. Raw slot 2 is the anvil's output, and
        // the wait of 2 ticks lets the trade menu reopen.
        run(player.getName() + " click " + slot, "wait 1", player.getName() + " anvil " + amount, player.getName() + " click 2", "wait 2");
    }

    void assertTold(Player player, String text) {
        // Matching uses contains, so the text may be part of any one message.
        assertTrue(player.getMessages().stream().anyMatch(m -> m.contains(text)), player.getName() + " was not told: " + text + " in " + player.getMessages());
    }

    ItemStack top(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    String name(Player player, int slot) {
        // Removes each section sign together with the code character after it.
        return top(player, slot).getItemMeta().getDisplayName().replaceAll("\u00A7.", "");
    }

    String lore(Player player, int slot) {
        // Joins the lore lines with "|", so several lines compare as one string.
        return String.join("|", top(player, slot).getItemMeta().getLore()).replaceAll("\u00A7.", "");
    }

    YamlConfiguration file(String path) {
        // Loads from disk on every call, so it sees whatever the plugin last saved.
        return YamlConfiguration.loadConfiguration(new File("plugins/" + path));
    }

    void edit(String path, String key, Object value) throws IOException {
        YamlConfiguration config = file(path);
        config.set(key, value);
        config.save(new File("plugins/" + path));
    }
}
