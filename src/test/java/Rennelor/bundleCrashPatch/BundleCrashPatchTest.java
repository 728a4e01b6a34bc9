/*
 * Drives the plug-in through StandInServer: each test builds a fresh server, loads and enables the
 * plug-in, then checks its registered listeners, its log records and whether packets described as
 * text are cancelled. The records list collects the plug-in logger's records, and JUnit's default
 * of one instance per test method keeps records from one test out of the next.
 */
package Rennelor.bundleCrashPatch;

import static com.comphenix.protocol.PacketType.Play.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import com.comphenix.protocol.events.ListenerPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class BundleCrashPatchTest {
    private final List<LogRecord> records = new ArrayList<>();
    private StandInServer server;
    private JavaPlugin plugin;

    // Enables the plug-in as the stand-in server does, keeping its log
    private void start(boolean withManager) throws Exception {
        server = new StandInServer();
        if (!withManager) {
            StandInServer.useManager(null);
        }
        plugin = (JavaPlugin) server.load();
        // ArrayList.add always returns true, so the filter copies every record into records
        // without suppressing any of them.
        plugin.getLogger().setFilter(records::add);
        plugin.onEnable();
    }

    private void assertLogged(Level level, String message) {
        // Compares the raw message with equals, so the wording must match exactly; the expected
        // text is also the failure message.
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().equals(message)), message);
    }

    @Test
    void enableRegistersTheListeners() throws Exception {
        start(true);
        assertEquals(List.of(plugin), server.listeners);
        server.packetListeners.forEach(listener -> assertEquals(ListenerPriority.LOWEST, listener.getReceivingWhitelist().getPriority()));
        // get(0) and get(1) rely on registration order: the gameplay listener comes first, then
        // the custom payload one.
        assertEquals(Set.of(USE_ITEM, WINDOW_CLICK, SET_CREATIVE_SLOT, HELD_ITEM_SLOT, BLOCK_PLACE, BLOCK_DIG, ENTITY_ACTION),
            server.packetListeners.get(0).getReceivingWhitelist().getTypes());
        assertEquals(Set.of(CUSTOM_PAYLOAD), server.packetListeners.get(1).getReceivingWhitelist().getTypes());
        assertLogged(Level.INFO, "Bundle Crash Patch enabled - Packet filtering active");
    }

    @Test
    void enableWithoutProtocolManagerDisablesThePlugin() throws Exception {
        start(false);
        assertLogged(Level.SEVERE, "Failed to initialize BundleCrashPatch");
        assertLogged(Level.INFO, "Bundle Crash Patch disabled");
    }

    @Test
    void gameplayPacketsWithExploitNumbersAreCancelled() throws Exception {
        start(true);
        // id is int field 0 and value is int field 1, so -1001 is reported at Index 1; -1000 on
        // the next packet passes, so only values below -1000 count.
        assertTrue(server.receive("Steve USE_ITEM id=1 value=-1001"));
        assertLogged(Level.WARNING, "[BLOCKED] Extreme negative integer in packet from Steve | Type: USE_ITEM | Index: 1 | Value: -1001");
        assertFalse(server.receive("Steve USE_ITEM value=-1000"));
        // position is the fourth field of any type (channel, id, value, position), hence Index 3
        // for this long.
        assertTrue(server.receive("Steve ENTITY_ACTION position=-1001"));
        assertLogged(Level.WARNING, "[BLOCKED] Extreme negative number in packet from Steve | Type: ENTITY_ACTION | Index: 3 | Value: -1001");
        assertTrue(server.receive("Steve WINDOW_CLICK slots=1,-1001"));
        assertLogged(Level.WARNING, "[BLOCKED] Extreme negative integer in array from Steve | Type: WINDOW_CLICK | Array Index: 1 | Value: -1001");
        // Bytes 4 to 7 read 80 00 00 00, the big-endian form of Integer.MIN_VALUE; the next packet
        // holds the same run starting at index 3 and is expected to pass.
        assertTrue(server.receive("Steve BLOCK_DIG data=0000000080000000"));
        assertLogged(Level.WARNING, "[BLOCKED] Potential Integer.MIN_VALUE in byte array from Steve at index 4");
        assertFalse(server.receive("Steve BLOCK_DIG data=0000008000000000"));
    }

    @Test
    void customPayloadsOnExploitChannelsAreCancelled() throws Exception {
        start(true);
        // All three mixed-case names are expected to be cancelled, and the log keeps the name as
        // it was sent.
        for (String channel : List.of("minecraft:BUNDLE", "mod:Item", "mod:inventorY")) {
            assertTrue(server.receive("Alex CUSTOM_PAYLOAD channel=" + channel));
        }
        assertLogged(Level.WARNING, "[BLOCKED] Potential exploit custom payload: mod:Item from player Alex");
        assertFalse(server.receive("Alex CUSTOM_PAYLOAD channel=minecraft:brand"));
        // A harmless channel is still cancelled once a number field holds -1001, and so is a
        // payload with no channel.
        assertTrue(server.receive("Alex CUSTOM_PAYLOAD channel=minecraft:brand value=-1001"));
        assertTrue(server.receive("Alex CUSTOM_PAYLOAD value=-1001"));
    }
}
