// Stand-in for Minecraft's BuiltInRegistries (intermediary class_7923).
package net.minecraft;

public class class_7923 {
    /** BLOCK */
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
}
