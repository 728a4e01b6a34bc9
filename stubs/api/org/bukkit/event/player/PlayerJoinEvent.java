// Stands in for the Bukkit API: PlayerJoinEvent.
package org.bukkit.event.player;

public class PlayerJoinEvent {
}
