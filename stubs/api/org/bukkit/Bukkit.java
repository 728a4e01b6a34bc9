// Stands in for the Bukkit API: Bukkit, which holds the running server.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any earlier server; Bukkit's own throws once one is set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }
}
