// Stand-in for Sodium's world renderer: it records the section rebuilds scheduled on it.
package net.caffeinemc.mods.sodium.client.render;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import net.minecraft.class_4076;

public class SodiumWorldRenderer {
    private static final SodiumWorldRenderer INSTANCE = new SodiumWorldRenderer();

    /** Sections waiting for a rebuild, packed as section positions. */
    public final LongLinkedOpenHashSet scheduledRebuilds = new LongLinkedOpenHashSet();

    public static SodiumWorldRenderer instance() { return INSTANCE; }

    public void scheduleRebuildForChunk(int x, int y, int z, boolean important) {
        scheduledRebuilds.add(class_4076.method_18685(x, y, z));
    }
}
