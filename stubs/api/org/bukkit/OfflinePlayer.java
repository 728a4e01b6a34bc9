// Stands in for the Bukkit API: OfflinePlayer.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
