// Stands in for the Bukkit API: Server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    String getVersion();

    String getBukkitVersion();

    PluginManager getPluginManager();
}
