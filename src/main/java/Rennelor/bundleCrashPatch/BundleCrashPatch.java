/*
 * Drops incoming client packets that look like item, inventory or bundle exploits before other
 * ProtocolLib listeners see them. On enable, ProtocolLib listeners are registered for a fixed set
 * of play packets. Each listener cancels a packet when any numeric field, int array element or
 * aligned byte run falls below the plugin's threshold. The custom-payload listener also cancels
 * any packet whose channel name matches a keyword. Each block is logged with the player and packet
 * type.
 */
package Rennelor.bundleCrashPatch;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the plugin entry point and the Bukkit event listener, and owns the ProtocolLib listeners
 * it creates.
 */
public final class BundleCrashPatch extends JavaPlugin implements Listener {
    /**
     * Set in onEnable before the listeners are registered, because registerPacketListeners
     * dereferences it.
     */
    private ProtocolManager protocolManager;

    @Override
    public void onEnable() {
        // Any failure during setup, such as ProtocolLib being absent, lands in the catch, which
        // disables the plugin instead of leaving it half-registered.
        try {
            // Register for player events
            getServer().getPluginManager().registerEvents(this, this);
            
            // Get ProtocolLib instance
            protocolManager = ProtocolLibrary.getProtocolManager();
            
            // Register packet listeners
            registerPacketListeners();
            
            getLogger().info("Bundle Crash Patch enabled - Packet filtering active");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize BundleCrashPatch", e);
            // Disabling from inside onEnable stops the plugin from running without its filters.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("Bundle Crash Patch disabled");
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // No specific player join handling needed
    }
    
    /**
     * Registers two separate adapters, so custom payloads get the channel check on top of the
     * numeric scan. LOWEST priority runs these listeners before higher-priority ones, so a
     * cancelled packet is already marked when they see it.
     */
    private void registerPacketListeners() {
        // Register for all common client-side packets that might contain exploits
        protocolManager.addPacketListener(
            new PacketAdapter(
                PacketAdapter.params(
                    this,
                    PacketType.Play.Client.USE_ITEM,
                    PacketType.Play.Client.WINDOW_CLICK,
                    PacketType.Play.Client.SET_CREATIVE_SLOT,
                    PacketType.Play.Client.HELD_ITEM_SLOT,
                    PacketType.Play.Client.BLOCK_PLACE,
                    PacketType.Play.Client.BLOCK_DIG,
                    PacketType.Play.Client.ENTITY_ACTION // Additional packets that could be targeted
                ).clientSide()
                .listenerPriority(ListenerPriority.LOWEST)) {
                
                // Errors during inspection are logged and swallowed, so the packet goes through
                // rather than the exception reaching ProtocolLib.
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    try {
                        if (containsNegativeIntegers(event.getPacket(), event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    } catch (Exception e) {
                        BundleCrashPatch.this.getLogger().log(Level.WARNING, "Error in packet handler", e);
                    }
                }
            }
        );
        
        // Register specifically for custom payloads
        protocolManager.addPacketListener(
            new PacketAdapter(
                PacketAdapter.params(
                    this,
                    PacketType.Play.Client.CUSTOM_PAYLOAD)
                .clientSide()
                .listenerPriority(ListenerPriority.LOWEST)) {
                
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    try {
                        PacketContainer packet = event.getPacket();
                        // readSafely is used so that a payload with no string field yields null
                        // instead of throwing, and the null check below then skips the channel
                        // test.
                        String channel = packet.getStrings().readSafely(0);
                        
                        // Check for bundle, item or inventory related channels
                        if (channel != null && 
                            (channel.toLowerCase().contains("bundle") || 
                             channel.toLowerCase().contains("item") ||
                             channel.toLowerCase().contains("inventory"))) {
                            
                            BundleCrashPatch.this.getLogger().warning("[BLOCKED] Potential exploit custom payload: " + 
                                             channel + " from player " + event.getPlayer().getName());
                            event.setCancelled(true);
                            // Returning here avoids a second scan and a second log line for a
                            // packet that is already cancelled.
                            return;
                        }
                        
                        // Also check for negative integers in all custom payloads
                        if (containsNegativeIntegers(packet, event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    } catch (Exception e) {
                        BundleCrashPatch.this.getLogger().log(Level.WARNING, "Error in CUSTOM_PAYLOAD packet handler", e);
                    }
                }
            }
        );
        
        getLogger().info("Registered packet interceptors at LOWEST priority level");
        getLogger().info("Server details: " + Bukkit.getServer().getVersion() + 
                        " | API: " + Bukkit.getBukkitVersion() + 
                        " | Paper: " + (isPaperServer() ? "Yes" : "No"));
    }
    
    /**
     * Detects Paper by whether one of its configuration classes can be loaded. The result only
     * affects the startup log line.
     */
    private boolean isPaperServer() {
        try {
            Class.forName("io.papermc.paper.configuration.Configuration");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Scans the packet in two passes and returns true at the first offending value, after logging
     * it. Only values strictly below -1000 count, so -1000 passes and -1001 is blocked. Null
     * fields are skipped in both passes.
     */
    private boolean containsNegativeIntegers(PacketContainer packet, Player player) {
        // Check integers
        StructureModifier<Integer> integers = packet.getIntegers();
        if (integers != null) {
            for (int i = 0; i < integers.size(); i++) {
                Integer value = integers.readSafely(i);
                // Values below -1000 are treated as exploits
                if (value != null && value < -1000) {
                    getLogger().warning("[BLOCKED] Extreme negative integer in packet from " + 
                                     player.getName() + " | Type: " + packet.getType().name() + 
                                     " | Index: " + i + " | Value: " + value);
                    return true;
                }
            }
        }
        
        // Check other numeric types
        StructureModifier<Object> modifier = packet.getModifier();
        // The generic modifier exposes every field as Object, which reaches numbers of other
        // widths and arrays that the integer pass does not cover.
        if (modifier != null) {
            for (int i = 0; i < modifier.size(); i++) {
                Object obj = modifier.readSafely(i);
                if (obj == null) continue;
                
                // Arrays go to checkArrayForNegatives. Only int[] and byte[] are inspected there,
                // and other array types return false.
                if (obj.getClass().isArray()) {
                    // Check int[] and byte[] arrays
                    if (checkArrayForNegatives(obj, player, packet)) {
                        return true;
                    }
                } else if (obj instanceof Number) {
                    // Any negative number below threshold
                    if (((Number) obj).intValue() < -1000) {
                        getLogger().warning("[BLOCKED] Extreme negative number in packet from " + 
                                         player.getName() + " | Type: " + packet.getType().name() + 
                                         " | Index: " + i + " | Value: " + ((Number) obj).intValue());
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns true on the first match, after logging the player, packet type and array position.
     */
    private boolean checkArrayForNegatives(Object array, Player player, PacketContainer packet) {
        if (array instanceof int[]) {
            int[] intArray = (int[]) array;
            for (int i = 0; i < intArray.length; i++) {
                if (intArray[i] < -1000) {
                    getLogger().warning("[BLOCKED] Extreme negative integer in array from " + 
                                     player.getName() + " | Type: " + packet.getType().name() + 
                                     " | Array Index: " + i + " | Value: " + intArray[i]);
                    return true;
                }
            }
        } else if (array instanceof byte[]) {
            byte[] byteArray = (byte[]) array;
            // For byte arrays, check for Integer.MIN_VALUE pattern (0x80000000)
            for (int i = 0; i < byteArray.length - 3; i += 4) {
                // Matches the big-endian byte sequence 0x80 0x00 0x00 0x00 at an aligned offset.
                if (byteArray[i] == (byte) 0x80 && byteArray[i+1] == 0x00 && 
                    byteArray[i+2] == 0x00 && byteArray[i+3] == 0x00) {
                    getLogger().warning("[BLOCKED] Potential Integer.MIN_VALUE in byte array from " + 
                                     player.getName() + " at index " + i);
                    return true;
                }
            }
        }
        return false;
    }
}
