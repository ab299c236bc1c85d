// Stand-in for Bukkit's PluginCommand: a command declared in a plugin.yml, run by its executor.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit would send the usage on false.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
