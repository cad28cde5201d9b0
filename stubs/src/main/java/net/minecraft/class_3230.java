// Stand-in for Minecraft's TicketType (intermediary class_3230).
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;

    /**
     * Keeps no comparator, unlike the game's TicketType.
     */
    private class_3230(String name) { this.name = name; }

    /** create(name, comparator) */
    public static <T> class_3230<T> method_14291(String name, Comparator<T> comparator) { return new class_3230<>(name); }

    @Override
    public String toString() { return name; }
}
