// Stand-in for Minecraft's block state Property (intermediary class_2769): a name and its possible values.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T> {
    private final String name;
    final List<T> values;

    protected class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    /** getName() */
    public String method_11899() { return name; }
}
