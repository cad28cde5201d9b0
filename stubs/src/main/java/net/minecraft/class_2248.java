// Stand-in for Minecraft's Block (intermediary class_2248): a block with its state definition.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2248 {
    private final class_2689<class_2248, class_2680> stateDefinition;
    private final class_2680 defaultState;

    /**
     * Unlike the game's Block, this stub takes its state properties as constructor arguments.
     */
    public class_2248(class_2769<?>... properties) {
        stateDefinition = new class_2689<>(List.of(properties));
        Map<class_2769<?>, Object> values = new HashMap<>();
        for (class_2769<?> property : properties) values.put(property, property.values.get(0));
        defaultState = new class_2680(this, values);
    }

    /** getStateDefinition() */
    public class_2689<class_2248, class_2680> method_9595() { return stateDefinition; }

    /** defaultBlockState() */
    public class_2680 method_9564() { return defaultState; }
}
