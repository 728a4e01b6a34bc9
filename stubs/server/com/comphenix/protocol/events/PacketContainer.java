// Stands in for ProtocolLib's PacketContainer, which needs a Minecraft server to load.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Object> getModifier() {
        return new StructureModifier<>(handle, null);
    }

    public StructureModifier<Integer> getIntegers() {
        return new StructureModifier<>(handle, int.class);
    }

    public StructureModifier<String> getStrings() {
        return new StructureModifier<>(handle, String.class);
    }
}
