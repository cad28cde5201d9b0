// Stand-in for Minecraft's DataLayer (intermediary class_2804): 16x16x16 light values of 4 bits.
package net.minecraft;

public class class_2804 {
    private final byte[] data = new byte[2048];

    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    /** get(x, y, z) */
    public int method_12139(int x, int y, int z) {
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    /** set(x, y, z, value) */
    public void method_12145(int x, int y, int z, int value) {
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
