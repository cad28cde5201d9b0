// Stand-in for Minecraft's Level (intermediary class_1937): its blocks kept in a map, absent positions being air.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public abstract class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = new class_5321<>(new class_2960("minecraft", "overworld"));

    private final class_5321<class_1937> dimension;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    protected class_1937(class_5321<class_1937> dimension) { this.dimension = dimension; }

    /** dimension() */
    public class_5321<class_1937> method_27983() { return dimension; }

    /** getMinBuildHeight() */
    public int method_31607() { return -64; }

    /** getMaxBuildHeight() */
    public int method_31600() { return 320; }

    /** getBlockState(pos) */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    /** setBlock(pos, state, flags) */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos.method_10062(), state);
        return true;
    }

    /** updateNeighborsAt(pos, block): the stand-in's blocks have no neighbour behaviour to run. */
    public void method_8452(class_2338 pos, class_2248 block) {}
}
