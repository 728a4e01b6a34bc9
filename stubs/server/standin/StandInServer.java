// Stands in for a Minecraft server with ProtocolLib: loads the plug-in and hands it client packets.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInServer implements Server, PluginManager {
    public final List<Listener> listeners = new ArrayList<>();
    public final List<PacketListener> packetListeners = new ArrayList<>();
    // Online players: PacketEvent holds its player weakly
    private final Map<String, Player> players = new HashMap<>();

    public StandInServer() throws ReflectiveOperationException {
        Bukkit.setServer(this);
        // ProtocolLib's start: its manager keeps each packet listener
        useManager((ProtocolManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProtocolManager.class}, (proxy, method, args) -> {
                // Only addPacketListener is recorded; every other manager call does nothing and
                // returns null, unlike ProtocolLib's manager.
                if (method.getName().equals("addPacketListener")) {
                    packetListeners.add((PacketListener) args[0]);
                }
                return null;
            }));
    }

    public static void useManager(ProtocolManager manager) throws ReflectiveOperationException {
        Field field = ProtocolLibrary.class.getDeclaredField("manager");
        field.setAccessible(true);
        field.set(null, manager);
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only records the listener, while Bukkit registers its @EventHandler methods and rejects
        // a plug-in that is not enabled.
        listeners.add(listener);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Only calls onDisable, while Bukkit skips plug-ins already disabled, marks the plug-in
        // disabled and unregisters its listeners.
        plugin.onDisable();
    }

    // Creates the class that plugin.yml names as main
    public Plugin load() throws Exception {
        Properties yml = new Properties();
        yml.load(getClass().getResourceAsStream("/plugin.yml"));
        return (Plugin) Class.forName(yml.getProperty("main")).getDeclaredConstructor().newInstance();
    }

    // Hands a packet line to the listeners of its type; true when cancelled
    public boolean receive(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ");
        PacketType type = (PacketType) PacketType.Play.Client.class.getField(words[1]).get(null);
        StandInPacket handle = new StandInPacket();
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            Field field = StandInPacket.class.getField(pair[0]);
            Class<?> kind = field.getType();
            String value = pair[1];
            field.set(handle, kind == int.class ? Integer.valueOf(value)
                : kind == long.class ? Long.valueOf(value)
                : kind == int[].class ? Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray()
                : kind == byte[].class ? HexFormat.of().parseHex(value) : value);
        }
        PacketEvent event = PacketEvent.fromClient(this, new PacketContainer(type, handle),
            players.computeIfAbsent(words[0], name -> () -> name));
        // Calls listeners in registration order regardless of priority, unlike ProtocolLib, which
        // orders them by ListenerPriority.
        for (PacketListener listener : packetListeners) {
            if (listener.getReceivingWhitelist().getTypes().contains(type)) {
                listener.onPacketReceiving(event);
            }
        }
        return event.isCancelled();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        Plugin plugin = server.load();
        plugin.onEnable();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            System.out.println(line + (server.receive(line) ? " -> cancelled" : " -> passed"));
        }
        plugin.onDisable();
    }
}
