// Stand-in server's console: starts the stand-in server in the working directory with the
// stand-in Vault, SuperMobCoins and GuiRedeemMCMMO (each argument names one to leave out), loads
// the plug-in from its plugin.yml, then reads lines from standard input until end of input.
// Each line is a host action: what a player does at the client, or the operator at the console.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.swanis.mobcoins.MobCoins;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Main {

    static final String USAGE = "usage: join <name> [op] | wait <ticks> | <name> /<command> | <name> click <slot> [left|right|shift]"
            + " | <name> drag <slot>... | <name> anvil <text> | <name> esc | <name> quit | <name> show | <name> grant <node>"
            + " | <name> give <material> [amount] | <name> money|exp|mobcoins|credits <amount>";

    private final Server server;

    public Main(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Reads host actions from standard input, unlike CraftBukkit's Main, which parses launch
     * options and starts the game server.
     */
    public static void main(String[] args) throws Exception {
        Main console = new Main(start(Arrays.asList(args)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The server in the working directory, with the stand-in plug-ins not left out, and the plug-in enabled. */
    public static Server start(List<String> without) throws IOException, ReflectiveOperationException {
        Server server = new Server(new File("."));
        if (!without.contains("Vault")) {
            new Vault().enable(server, "Vault");
        }
        if (!without.contains("SuperMobCoins")) {
            new MobCoins().enable(server, "SuperMobCoins");
        }
        if (!without.contains("GuiRedeemMCMMO")) {
            // GuiRedeemMCMMO stands in as a plug-in of that name and nothing more; its credits live in its config.yml.
            new JavaPlugin() { }.enable(server, "GuiRedeemMCMMO");
        }
        server.loadPlugin();
        return server;
    }

    /** Carries out one console line; a malformed one gets the usage line. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].isEmpty()) {
                return;
            } else if (words[0].equals("join") && words.length >= 2) {
                server.join(words[1], words.length > 2 && words[2].equals("op"));
            } else if (words[0].equals("wait") && words.length == 2) {
                server.getScheduler().advance(Long.parseLong(words[1]));
            } else if (words.length < 2 || server.getPlayer(words[0]) == null) {
                System.out.println(USAGE);
            } else if (!act(server.getPlayer(words[0]), line.trim().substring(words[0].length()).trim(), words)) {
                System.out.println(USAGE);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println(USAGE);
        }
    }

    private boolean act(Player player, String rest, String[] words) {
        String action = words[1];
        if (rest.startsWith("/")) {
            server.dispatchCommand(player, rest.substring(1));
        } else if (action.equals("click")) {
            String click = words.length > 3 ? words[3] : "left";
            player.click(Integer.parseInt(words[2]), click.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(click.toUpperCase(Locale.ROOT)));
        } else if (action.equals("drag") && words.length > 2) {
            int[] slots = new int[words.length - 2];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = Integer.parseInt(words[i + 2]);
            }
            player.drag(slots);
        } else if (action.equals("anvil")) {
            return player.typeInAnvil(rest.substring("anvil".length()).trim());
        } else if (action.equals("esc")) {
            player.closeInventory();
        } else if (action.equals("quit")) {
            server.quit(player);
        } else if (action.equals("show")) {
            show(player);
        } else if (action.equals("grant")) {
            player.grant(words[2]);
        } else if (action.equals("give")) {
            player.getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
        } else {
            return setBalance(player, action, Long.parseLong(words[2]));
        }
        return true;
    }

    private boolean setBalance(Player player, String currency, long amount) {
        if (currency.equals("exp")) {
            player.setTotalExperience((int) amount);
        } else if (currency.equals("money") && server.getServicesManager().getRegistration(Economy.class) != null) {
            server.getServicesManager().getRegistration(Economy.class).getProvider().setBalance(player, amount);
        } else if (currency.equals("mobcoins") && server.getPluginManager().getPlugin("SuperMobCoins") != null) {
            MobCoins.getInstance().getProfileManager().getProfile(player).setMobCoins((int) amount);
        } else if (currency.equals("credits")) {
            File file = new File(server.getWorldContainer(), "plugins/GuiRedeemMCMMO/config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("Storage." + player.getUniqueId() + ".Credits", amount);
            try {
                config.save(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            return false;
        }
        return true;
    }

    private void show(Player player) {
        InventoryView view = player.getOpenInventory();
        System.out.println("[" + player.getName() + "] view \"" + view.getTitle() + "\" (" + view.getTopInventory().getSize() + " slots)");
        for (int slot = 0; slot < view.countSlots(); slot++) {
            if (view.getItem(slot) != null) {
                System.out.println("  " + slot + ": " + ChatColor.stripColor(view.getItem(slot).toString()));
            }
        }
        System.out.println("  cursor: " + view.getCursor());
    }
}
