// Stand-in for Bukkit's Plugin: what other plug-ins may ask of one.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Server getServer();

    boolean isEnabled();
}
