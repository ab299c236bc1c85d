// Stand-in for a Bukkit server: its scheduler, plug-ins, services, commands, online players and
// one world, in a folder of its own. The host's part loads a plug-in from its plugin.yml and lets
// players join and quit.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /**
     * Always this one world, unlike Bukkit, where the list holds every loaded world.
     */
    private final List<World> worlds = Collections.singletonList(new World());
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[CONSOLE] " + ChatColor.stripColor(message));
        }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public File getWorldContainer() {
        return folder;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The online player of that name, ignoring case, else null. */
    public Player getPlayer(String name) {
        // Matches only the whole name, ignoring case, unlike Bukkit, whose getPlayer(String) also
        // accepts a unique name prefix.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs a command line, without its slash, as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        System.out.println(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Loads the plug-in that plugin.yml on the class path describes, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        // Read from the class path, unlike Bukkit, which reads plugin.yml from each jar in the
        // plugins folder.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the class path");
            }
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        Map<String, Object> declared = (Map<String, Object>) description.get("commands");
        if (declared != null) {
            // Only the declared names and their plugin-prefixed forms are registered; aliases and
            // permission entries in plugin.yml are ignored here, unlike Bukkit.
            for (String command : declared.keySet()) {
                PluginCommand pluginCommand = new PluginCommand();
                commands.put(command, pluginCommand);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + command, pluginCommand);
            }
        }
        plugin.enable(this, name);
        return plugin;
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** The quit event fires, then the player's view closes and the player goes offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }
}
