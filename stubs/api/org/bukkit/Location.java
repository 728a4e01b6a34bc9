// Stands in for the Bukkit API: Location.
package org.bukkit;

public class Location {
}
