// Stand-in for Bukkit's Player: an online player's name, permissions, messages, experience, own
// inventory and open view. The host's part (click, drag, anvil typing, Esc, grants) is what a
// person at the client does; the console and the tests call it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(36, "container.inventory");
    private final Spigot spigot = new Spigot();
    private InventoryView view = craftingView();
    private int totalExperience;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    private InventoryView craftingView() {
        return new InventoryView(this, new Inventory(5, "container.crafting"));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        // Derived from the name on each call, as an offline-mode server does; an online-mode
        // server uses the account's own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPermission(String node) {
        // An op passes every node here, unlike Bukkit, where an op still lacks nodes whose default
        // is false.
        return op || permissions.contains(node);
    }

    public void grant(String node) {
        permissions.add(node);
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    /** Everything this player was told, colour codes stripped, components as printed. */
    public List<String> getMessages() {
        return messages;
    }

    public Spigot spigot() {
        return spigot;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired here, unlike Bukkit, where a listener can cancel the
        // opening.
        closeInventory();
        view = new InventoryView(this, inv);
        return view;
    }

    /** Fires the close event and leaves the player's own view; the cursor goes back to the inventory. */
    public void closeInventory() {
        InventoryView closing = view;
        if (closing.getTitle().equals("container.crafting")) {
            return;
        }
        view = craftingView();
        if (closing.getCursor() != null) {
            inventory.addItem(closing.getCursor());
            closing.setCursor(null);
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    public void giveExp(int amount) {
        // Only the total changes here, unlike Bukkit's giveExp, which also raises level and
        // progress.
        this.totalExperience += amount;
    }

    /**
     * Plays nothing in this stub.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public Location getLocation() {
        return new Location();
    }

    public World getWorld() {
        return server.getWorlds().get(0);
    }

    /**
     * Does nothing here; on a real server it resends the inventory to the client.
     */
    public void updateInventory() {
    }

    /** A click on a raw slot of the open view; the action is worked out as a client does. */
    public void click(int rawSlot, ClickType click) {
        InventoryView clicked = view;
        ItemStack current = clicked.getItem(rawSlot);
        ItemStack cursor = clicked.getCursor();
        InventoryAction action;
        // Only left, right and shift-left clicks are told apart; the game also has hotbar, double,
        // drop and middle clicks.
        if (click == ClickType.SHIFT_LEFT) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current == null) {
            action = cursor == null ? InventoryAction.NOTHING : click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        } else if (cursor == null) {
            action = click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        } else if (cursor.isSimilar(current)) {
            action = click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int held = current == null ? 0 : current.getAmount();
        switch (action) {
            case PICKUP_ALL:
                clicked.setCursor(current);
                clicked.setItem(rawSlot, null);
                break;
            case PICKUP_HALF:
                clicked.setCursor(withAmount(current, (held + 1) / 2));
                clicked.setItem(rawSlot, held / 2 > 0 ? withAmount(current, held / 2) : null);
                break;
            case PLACE_ALL:
                // Stack amounts are not capped at the item's maximum stack size here, unlike the
                // game.
                clicked.setItem(rawSlot, withAmount(cursor, held + cursor.getAmount()));
                clicked.setCursor(null);
                break;
            case PLACE_ONE:
                clicked.setItem(rawSlot, withAmount(cursor, held + 1));
                clicked.setCursor(withAmount(cursor, cursor.getAmount() - 1));
                break;
            case SWAP_WITH_CURSOR:
                clicked.setItem(rawSlot, cursor);
                clicked.setCursor(current);
                break;
            case MOVE_TO_OTHER_INVENTORY:
                Inventory target = rawSlot < clicked.getTopInventory().getSize() ? clicked.getBottomInventory() : clicked.getTopInventory();
                clicked.setItem(rawSlot, target.addItem(current).get(0));
                break;
            default:
                break;
        }
    }

    /** Spreads the cursor stack evenly over the raw slots that are empty or hold the same item. */
    public void drag(int... rawSlots) {
        ItemStack cursor = view.getCursor();
        List<Integer> slots = new ArrayList<>();
        for (int rawSlot : rawSlots) {
            if (cursor != null && (view.getItem(rawSlot) == null || cursor.isSimilar(view.getItem(rawSlot)))) {
                slots.add(rawSlot);
            }
        }
        if (slots.isEmpty() || cursor.getAmount() < slots.size()) {
            return;
        }
        int each = cursor.getAmount() / slots.size();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int rawSlot : slots) {
            ItemStack current = view.getItem(rawSlot);
            newItems.put(rawSlot, withAmount(cursor, each + (current == null ? 0 : current.getAmount())));
        }
        InventoryDragEvent event = new InventoryDragEvent(view, newItems);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            view.setItem(entry.getKey(), entry.getValue());
        }
        view.setCursor(withAmount(cursor, cursor.getAmount() - each * slots.size()));
    }

    /** Types a name into the open anvil: its first slot, renamed, appears in the output slot. */
    public boolean typeInAnvil(String text) {
        Inventory top = view.getTopInventory();
        // No PrepareAnvilEvent is fired and no level cost applies here, unlike Bukkit.
        if (!top.getTitle().equals(InventoryType.ANVIL.getDefaultTitle()) || top.getItem(0) == null) {
            return false;
        }
        ItemStack output = new ItemStack(top.getItem(0));
        ItemMeta meta = output.getItemMeta();
        meta.setDisplayName(text);
        output.setItemMeta(meta);
        top.setItem(2, output);
        return true;
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = new ItemStack(stack);
        copy.setAmount(amount);
        return copy;
    }

    /** Chat components: printed as their text, then each click action and its value. */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            for (BaseComponent component : components) {
                line.append(component.toLegacyText());
            }
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) {
                    line.append(" (click: ").append(component.getClickEvent().getAction()).append(' ')
                            .append(component.getClickEvent().getValue()).append(')');
                }
            }
            Player.this.sendMessage(line.toString());
        }
    }
}
