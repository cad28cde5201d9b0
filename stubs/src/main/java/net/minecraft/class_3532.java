// Stand-in for Minecraft's Mth (intermediary class_3532).
package net.minecraft;

public class class_3532 {
    /** floor(value) */
    public static int method_15357(double value) { return (int) Math.floor(value); }

    /** ceil(value) */
    public static int method_15384(double value) { return (int) Math.ceil(value); }
}
