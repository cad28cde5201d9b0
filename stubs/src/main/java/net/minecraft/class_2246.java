// Stand-in for Minecraft's Blocks (intermediary class_2246): the vanilla blocks the example and tests place.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = register("air"); // AIR
    public static final class_2248 field_10340 = register("stone"); // STONE

    private static class_2248 register(String path) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", path), new class_2248());
    }
}
