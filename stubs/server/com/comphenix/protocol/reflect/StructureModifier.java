// Stands in for ProtocolLib's StructureModifier, which needs a Minecraft server to load.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final Object target;
    private final List<Field> fields = new ArrayList<>();

    // The target's fields of this type (all when null), in declared order
    public StructureModifier(Object target, Class<?> type) {
        this.target = target;
        for (Field field : target.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && (type == null || field.getType() == type)) {
                fields.add(field);
            }
        }
    }

    public int size() {
        return fields.size();
    }

    @SuppressWarnings("unchecked")
    public T readSafely(int index) {
        try {
            // Private fields throw here; ProtocolLib's reads them too.
            return index < fields.size() ? (T) fields.get(index).get(target) : null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
