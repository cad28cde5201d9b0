// Stand-in for Minecraft's BlockPos (intermediary class_2338): an immutable block position.
package net.minecraft;

public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    /** immutable() */
    public class_2338 method_10062() { return this; }

    /** asLong(): x and z in 26 bits each, y in 12. */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    /** relative(direction, distance) */
    public class_2338 method_10079(class_2350 direction, int distance) {
        return new class_2338(x + direction.stepX * distance, y + direction.stepY * distance, z + direction.stepZ * distance);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    /**
     * Hashes the packed asLong value, unlike Minecraft, whose Vec3i hashes (y + z * 31) * 31 + x;
     * equal positions still hash equally.
     */
    @Override
    public int hashCode() { return Long.hashCode(method_10063()); }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
