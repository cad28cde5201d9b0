// Stand-in for Minecraft's Registry (intermediary class_2378): values and their ids.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    /** register(registry, id, value) */
    public static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        registry.ids.put(value, id);
        return value;
    }

    /** getKey(value) */
    public class_2960 method_10221(T value) { return ids.get(value); }
}
