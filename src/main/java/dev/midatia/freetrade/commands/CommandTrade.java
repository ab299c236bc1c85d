package dev.midatia.freetrade.commands;

import dev.midatia.freetrade.FreeTrade;
import dev.midatia.freetrade.utils.ChatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles /trade and its subcommands: help, about, reload, toggle, block/unblock, cancel,
 * accept/decline and sending a request to a named player. Trade state lives in the plugin's
 * variables holder; per-player settings live in userdata.yml.
 */
public class CommandTrade implements CommandExecutor {
    private final FreeTrade plugin;

    public CommandTrade(FreeTrade plugin) {
        this.plugin = plugin;
    }

    /**
     * These stay null until reloadFiles() runs, and onCommand reads lang and userdata without
     * checks, so reloadFiles() must run before the first command.
     */
    private File langfile;
    private FileConfiguration lang;
    private File userdatafile;
    private FileConfiguration userdata;

    /**
     * Reloads config.yml and reads lang.yml and userdata.yml fresh from the data folder. Any
     * userdata changes held only in memory are replaced by the file contents.
     */
    public void reloadFiles() {
        plugin.reloadConfig();

        langfile = new File(plugin.getDataFolder(), "lang.yml");
        lang = YamlConfiguration.loadConfiguration(langfile);

        userdatafile = new File(plugin.getDataFolder(), "userdata.yml");
        userdata = YamlConfiguration.loadConfiguration(userdatafile);
    }

    /**
     * Holds the scheduler id of each pending request's expiry, keyed by the requester. An id leaves
     * the map when its expiry runs or is cancelled.
     */
    private final HashMap<Player, Integer> tradeCountdown = new HashMap<>();

    /**
     * Answers the pending request addressed to player. The requester is looked up in the reverse
     * map, which is keyed by receiver. Callers check that such an entry exists before calling.
     */
    public void beginTrade(String arg, Player player) {
        // Set the Sender
        Player requester = plugin.getVariables().getReverseTradeTrackingMap().get(player);

        // Cancel the Task
        if (tradeCountdown.containsKey(requester)) plugin.getServer().getScheduler().cancelTask(tradeCountdown.remove(requester));

        // Accepting sets up the trade: both confirmations start false, each side gets its own
        // zeroed offer map, and both players get a trading menu built from their own point of
        // view.
        if (arg.equals("accept")) {
            HashMap<String, String> currencyMap = new HashMap<>();
            currencyMap.put("money", "0");
            currencyMap.put("exp", "0");
            currencyMap.put("mobcoins", "0");
            currencyMap.put("mcmmo", "0");
            // Each player needs a separate map instance, so editing one player's offer cannot
            // change the other's. The values are immutable strings, so a shallow copy is enough.
            HashMap<String, String> requesterCurrencyMap = (HashMap<String, String>) currencyMap.clone();

            // Mark Confirmations
            plugin.getVariables().getConfirmationMap().put(requester, false);
            // Both confirmations must be reset before the menus open, so neither side starts out
            // already confirmed.
            plugin.getVariables().getConfirmationMap().put(player, false);

            // Set offeredCurrencyMap
            plugin.getVariables().setOfferedCurrencyMap(player, currencyMap);
            plugin.getVariables().setOfferedCurrencyMap(requester, requesterCurrencyMap);

            // Open Both Inventories
            player.openInventory(plugin.utils().getTradingMenu(player, requester));
            // The argument order is swapped, so each player sees their own side first in their
            // menu.
            requester.openInventory(plugin.utils().getTradingMenu(requester, player));
        } else if (arg.equals("decline")) {
            // Remove the tracker
            plugin.getVariables().removeTradeTracker(requester, player);

            // Send them a message.
            player.sendMessage(plugin.utils().formatLang(lang.getString("trade-confirm-decline").replace("{PLAYER}", requester.getName())));
            // On decline the tracker is removed first, then both sides are told. No trade state is
            // created.
            requester.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-request-declined").replace("{PLAYER}", player.getName())));
        }
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text. Senders that are not
     * players get no reply at all.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            final Player player = (Player) sender;

            if (args.length == 0) {
                // The config values under these keys are permission node names, not booleans.
                if (player.hasPermission(plugin.getConfig().getString("trade"))) {
                    player.sendMessage(plugin.utils().formatLang(lang.getString("trade-info")));
                } else {
                    // The no-permission message uses format() rather than formatLang(), in this
                    // branch and in the others below.
                    player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                }
            } else if (args.length == 1) {
                if (args[0].equals("help")) {
                    if (player.hasPermission(plugin.getConfig().getString("help"))) {
                        player.sendMessage(plugin.utils().format("&8&m------&2 &lfreeTrade Commands&8 &m------"));
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7<player>",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade <player>"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Start a trade with a player.")).create())).getTextComponent());
                        // The label uses the '⎜' character, while the suggested command uses a
                        // plain '|'.
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7block⎜unblock <player>",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade block|unblock <player>"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Block (or unblock) trade requests from a player.")).create())).getTextComponent());
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7toggle",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade toggle"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Enable/disable Trades for yourself.")).create())).getTextComponent());
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7help",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade help"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Opens this menu.")).create())).getTextComponent());
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7reload",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade reload"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Reload the freeTrades config.")).create())).getTextComponent());
                        player.spigot().sendMessage(new ChatUtils("&e/trade &7about",
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/trade about"),
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7View the plugin version\n&7as well as a link to our\n&7discord server.")).create())).getTextComponent());
                        player.sendMessage("");
                        // The null click event makes this line hover-only.
                        player.spigot().sendMessage(new ChatUtils("&8&o(Hover for more info!)", null,
                                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7Click the command to use it!")).create())).getTextComponent());
                        player.sendMessage(plugin.utils().format("&8&m----------------------------------"));
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                    }
                } else if (args[0].equals("block") || args[0].equals("unblock")) {
                    // Show block usage
                    if (player.hasPermission(plugin.getConfig().getString("block"))) {
                        // This branch only shows usage for block/unblock. The real action needs a
                        // player name (two arguments). A player without permission gets no reply
                        // here.
                        player.sendMessage(plugin.utils().formatLang(lang.getString("trade-info-block")));
                    }
                } else if (args[0].equals("about")) {
                    if (player.hasPermission(plugin.getConfig().getString("about"))) {
                        player.sendMessage("");
                        player.sendMessage(plugin.utils().format("&8&m- &8&m- &8&m- &8&m- &8&m-&2 &l&ofreeTrade&7 &o(Ver. 1.0.0)&8 &m- &8&m- &8&m- &8&m- &8&m-"));
                        player.sendMessage("");
                        player.sendMessage(plugin.utils().format("&7 &7 &7 &oThank you for trying out freeTrade."));
                        player.spigot().sendMessage(
                                new ChatUtils("&7 &7 &7 &7 &7 &7 &7 &7&oCome join us on ", null, null).getTextComponent(),
                                new ChatUtils("&7&n&oDiscord&7&o! &8&o(Click)", new ClickEvent(ClickEvent.Action.OPEN_URL, "https://chat.example/invite"),
                                        new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&eClick to join our Discord!")).create())).getTextComponent()
                        );
                        player.sendMessage(plugin.utils().format(""));
                        player.sendMessage(plugin.utils().format("&7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &7 &e&o- Northwind Crew"));
                        player.sendMessage("");
                        player.sendMessage(plugin.utils().format("&8&m-------------------------------------"));
                        player.sendMessage("");
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                    }
                } else if (args[0].equals("reload")) {
                    if (player.hasPermission(plugin.getConfig().getString("reload"))) {
                        // plugin.reloadFiles() is expected to refresh the lang and userdata fields
                        // this command reads.
                        plugin.reloadConfig();
                        plugin.reloadFiles();
                        player.sendMessage(plugin.utils().format("&2&lTRADE &8⎜ &7Reloaded freeTrade."));
                        player.sendMessage(plugin.utils().format("&6Note: &7&oThis only reloads the &nyml files&7, not the plugin itself!"));
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                    }
                } else if (args[0].equals("toggle")) {
                    if (player.hasPermission(plugin.getConfig().getString("toggle"))) {
                        // The path is keyed by UUID, so the setting survives name changes. A
                        // missing entry reads as true, meaning trading is enabled by default.
                        final String path = "playerdata." + player.getUniqueId().toString() + ".toggle";
                        boolean playerToggle = true;
                        try {
                            playerToggle = userdata.getBoolean(path, true);
                        } catch (Exception exception) {
                        }

                        // This flips the stored value. The message names the new state, not the
                        // old one.
                        if (!playerToggle) {
                            playerToggle = true;
                            player.sendMessage(plugin.utils().formatLang(lang.getString("trade-toggle-enable")));
                        } else {
                            playerToggle = false;
                            player.sendMessage(plugin.utils().formatLang(lang.getString("trade-toggle-disable")));
                        }

                        // The change is written straight to disk, so it persists across restarts.
                        // A failed save only prints the stack trace; the in-memory value is still
                        // changed.
                        userdata.set(path, playerToggle);
                        try {
                            userdata.save(new File(plugin.getDataFolder(), "userdata.yml"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                    }
                } else if (args[0].equals("cancel")) {
                    // Only the sender of an outgoing request can cancel it. The trade map is keyed
                    // by requester and holds the receiver.
                    if (plugin.getVariables().getTradeTrackingMap().containsKey(player)) {
                        // This cancels the expiry task of this player's request.
                        if (tradeCountdown.containsKey(player)) plugin.getServer().getScheduler().cancelTask(tradeCountdown.remove(player));
                        Player receiver = plugin.getVariables().getTradeTrackingMap().get(player);

                        plugin.getVariables().removeTradeTracker(player, receiver);

                        player.sendMessage(plugin.utils().formatLang(lang.getString("trade-cancel-confirm").replace("{PLAYER}", receiver.getName())));
                        receiver.sendMessage(plugin.utils().formatLang(lang.getString("trade-cancel-receiver").replace("{PLAYER}", player.getName())));
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-cancel-error")));
                    }
                } else if (args[0].equals("accept") || args[0].equals("decline")) {
                    // The reverse map is keyed by receiver, so this checks for a request addressed
                    // to this player.
                    if (plugin.getVariables().getReverseTradeTrackingMap().containsKey(player)) { // If a request to this player is pending.
                        beginTrade(args[0], player);
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-confirm-error")));
                    }
                } else {
                    if (player.hasPermission(plugin.getConfig().getString("trade"))) {
                        // getPlayer returns null when no matching player is online.
                        final Player target = plugin.getServer().getPlayer(args[0]);
                        HashMap<Player, Player> tradeTrackingMap = plugin.getVariables().getTradeTrackingMap();
                        List<String> requesterBlock = new ArrayList<>();
                        List<String> receiverBlock = new ArrayList<>();
                        // When target is null, target.getUniqueId() throws. The catch leaves both
                        // lists as empty ArrayLists, and the null-target branch below then reports
                        // the player offline. When userdata has no entry, getList returns null,
                        // which is why the checks below test for null.
                        try {
                            requesterBlock = (List<String>) userdata.getList("playerdata." + target.getUniqueId().toString() + ".blocked");
                            receiverBlock = (List<String>) userdata.getList("playerdata." + player.getUniqueId().toString() + ".blocked");
                        } catch (Exception exception) {
                        }

                        if (target == null) { // If the Target Player is not online / valid.
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-offline").replace("{PLAYER}", args[0])));
                        } else if (target == player) {
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-self").replace("{PLAYER}", args[0])));
                        } else if (target != null && requesterBlock != null && requesterBlock.contains(player.getUniqueId().toString())) {
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-request-blocked").replace("{PLAYER}", target.getName())));
                        } else if (target != null && receiverBlock != null && receiverBlock.contains(target.getUniqueId().toString())) {
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-you-blocked").replace("{PLAYER}", target.getName())));
                        } else if (target != null && target.equals(plugin.getVariables().getReverseTradeTrackingMap().get(player))) {
                            beginTrade("accept", player);
                        } else if (target != null && !userdata.getBoolean("playerdata." + target.getUniqueId().toString() + ".toggle", true)) {
                            // Target disabled their own tradings.
                            player.sendMessage(plugin.utils().format(lang.getString("trade-toggle-target-disabled").replace("{PLAYER}", target.getName())));
                        } else if (target != null && !userdata.getBoolean("playerdata." + player.getUniqueId().toString() + ".toggle", true)) {
                            // You disabled your own tradings.
                            player.sendMessage(plugin.utils().format(lang.getString("trade-toggle-you-disabled").replace("{PLAYER}", target.getName())));
                        } else if (tradeTrackingMap.containsKey(player)) { // If the sender already has an outgoing request.
                            // A player may have at most one outgoing request and one incoming
                            // request, and not both at once. These checks enforce that before a
                            // new request is tracked.
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-self-pending-to").replace("{PLAYER}", tradeTrackingMap.get(player).getName())));
                        } else if (tradeTrackingMap.containsValue(player)) { // If the sender already has an incoming request.
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-self-pending-from").replace("{PLAYER}", plugin.getVariables().getReverseTradeTrackingMap().get(player).getName())));
                        } else if (!tradeTrackingMap.containsKey(target) && !tradeTrackingMap.containsValue(target)) {
                            if (target != null) {
                                player.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-send").replace("{PLAYER}", target.getName())));
                                player.sendMessage(plugin.utils().format(lang.getString("trade-notif-send-timer").replace("{TIMER}", Integer.toString(plugin.getConfig().getInt("countdown")))));

                                target.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-receive").replace("{PLAYER}", player.getName())));
                                // The namespaced command still reaches this plugin's handler if
                                // another plugin also registers /trade.
                                target.spigot().sendMessage(new ChatUtils(plugin.utils().format(lang.getString("trade-confirm-button-accept")), new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/freetrade:trade accept"),
                                        new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&7&aAccept &7the trade")).create())).getTextComponent()
                                );
                                target.spigot().sendMessage(new ChatUtils(plugin.utils().format(lang.getString("trade-confirm-button-decline")), new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/freetrade:trade decline"),
                                        new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.utils().format("&cDecline &7the trade")).create())).getTextComponent()
                                );
                                target.sendMessage(plugin.utils().format(lang.getString("trade-notif-receive-timer").replace("{TIMER}", Integer.toString(plugin.getConfig().getInt("countdown")))));

                                // Track it.
                                plugin.getVariables().setTradeTracker(player, target);

                                // Expiry runs on the main thread after the configured delay. It
                                // notifies both players and drops the tracker. Cancelling it
                                // relies on the id stored in tradeCountdown under the requester.
                                tradeCountdown.put(player, plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                    @Override
                                    public void run() {
                                        player.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-request-expired").replace("{PLAYER}", target.getName())));
                                        target.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-receive-expired").replace("{PLAYER}", player.getName())));
                                        plugin.getVariables().removeTradeTracker(player, target);
                                        tradeCountdown.remove(player);
                                    }
                                }, plugin.getConfig().getInt("countdown") * 20));
                            }
                        } else { // The target already has a pending trade
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-pending").replace("{PLAYER}", target.getName())));
                        }
                    } else {
                        player.sendMessage(plugin.utils().format(lang.getString("trade-info-noperms")));
                    }
                }
            } else if (args.length >= 2) {
                // Block/unblock takes exactly two arguments. Any other two-or-more-argument form
                // falls through to the unknown-command message.
                if ((args[0].equals("block") || args[0].equals("unblock")) && args.length == 2) {
                    // Second arg is the player
                    if (player.hasPermission(plugin.getConfig().getString("block"))) {
                        Player target = plugin.getServer().getPlayer(args[1]);

                        if (target == player) {
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-block-self")));
                        } else if (target == null) {
                            player.sendMessage(plugin.utils().format(lang.getString("trade-notif-error-block-offline").replace("{PLAYER}", args[1])));
                        } else if (target != null) {
                            // The list stores UUID strings, not names, so a block still applies
                            // after the target renames.
                            List<String> blocked = (List<String>) userdata.getList("playerdata." + player.getUniqueId() + ".blocked");
                            if (blocked == null) {
                                blocked = new ArrayList<>();
                            }
                            // The four branches cover every combination of already-blocked and
                            // block/unblock. Only the first two change the list.
                            if (!blocked.contains(target.getUniqueId().toString()) && args[0].equals("block")) {
                                blocked.add(target.getUniqueId().toString());
                                player.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-blocked").replace("{PLAYER}", args[1])));
                            } else if (blocked.contains(target.getUniqueId().toString()) && args[0].equals("unblock")) {
                                blocked.remove(target.getUniqueId().toString());
                                player.sendMessage(plugin.utils().formatLang(lang.getString("trade-notif-unblocked").replace("{PLAYER}", args[1])));
                            } else if (blocked.contains(target.getUniqueId().toString()) && args[0].equals("block")) {
                                player.sendMessage(plugin.utils().format(lang.getString("trade-notif-already-blocked").replace("{PLAYER}", args[1])));
                            } else if (!blocked.contains(target.getUniqueId().toString()) && args[0].equals("unblock")) {
                                player.sendMessage(plugin.utils().format(lang.getString("trade-notif-already-unblocked").replace("{PLAYER}", args[1])));
                            }

                            // The list is written back and saved even when nothing changed. A
                            // missing list is stored as an empty one.
                            userdata.set("playerdata." + player.getUniqueId() + ".blocked", blocked);
                            try {
                                userdata.save(new File(plugin.getDataFolder(), "userdata.yml"));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    player.sendMessage(plugin.utils().formatLang(lang.getString("trade-info-unknown")));
                }
            }
        }

        return true;
    }
}
