// Stand-in for Bukkit's CommandSender: whoever a command's replies go to.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);
}
