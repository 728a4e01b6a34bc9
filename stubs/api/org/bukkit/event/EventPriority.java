// Stands in for the Bukkit API: EventPriority.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Only LOWEST; Bukkit's enum also has LOW up to MONITOR.
     */
    LOWEST
}
