// Stand-in for Minecraft's StateDefinition (intermediary class_2689): the properties of a block's states.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public class class_2689<O, S> {
    private final List<class_2769<?>> properties;

    class_2689(List<class_2769<?>> properties) { this.properties = properties; }

    /** getProperties() */
    public Collection<class_2769<?>> method_11659() { return properties; }
}
