// Stand-in for Minecraft's BlockStateProperties (intermediary class_2741).
package net.minecraft;

public class class_2741 {
    /** HORIZONTAL_FACING */
    public static final class_2753 field_12481 = new class_2753("facing",
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
}
