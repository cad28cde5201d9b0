/*
 * Asks Sodium's world renderer instance to rebuild one section, passing its coordinates and the
 * important flag through unchanged.
 */
package org.alrolio.mod.compat;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.class_638;

/**
 * Only call when Sodium is the renderer.
 */
public final class SodiumCompat {
    private SodiumCompat() {}

    public static void scheduleRebuild(class_638 level, int x, int y, int z, boolean important) {
        SodiumWorldRenderer.instance().scheduleRebuildForChunk(x, y, z, important);
    }
}
