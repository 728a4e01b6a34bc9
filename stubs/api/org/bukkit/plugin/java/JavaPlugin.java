// Stands in for the Bukkit API: JavaPlugin, named after its class.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Logger logger = Logger.getLogger(getName());

    @Override
    public String getName() {
        // The class name here; Bukkit's takes the name from plugin.yml.
        return getClass().getSimpleName();
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }
}
