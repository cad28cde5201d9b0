// Stand-in for Minecraft's SectionPos (intermediary class_4076): x and z in 22 bits, y in 20, packed in a long.
package net.minecraft;

public class class_4076 {
    final int x, y, z;

    private class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** of(x, y, z) */
    public static class_4076 method_18676(int x, int y, int z) { return new class_4076(x, y, z); }

    /** asLong(x, y, z) */
    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }

    /** x(packed) */
    public static int method_18686(long packed) { return (int) (packed >> 42); }

    /** y(packed) */
    public static int method_18689(long packed) { return (int) (packed << 44 >> 44); }

    /** z(packed) */
    public static int method_18690(long packed) { return (int) (packed << 22 >> 42); }

    /** blockToSectionCoord(block) */
    public static int method_18675(int block) { return block >> 4; }

    /** minBlockX() */
    public int method_19527() { return x << 4; }

    /** minBlockY() */
    public int method_19528() { return y << 4; }

    /** minBlockZ() */
    public int method_19529() { return z << 4; }
}
