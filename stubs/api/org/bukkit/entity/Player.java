// Stands in for the Bukkit API: Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
}
