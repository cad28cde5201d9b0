// Stand-in for Minecraft's LayerLightSectionStorage (intermediary class_3560): one light layer per section,
// filled by the game side through setStoredLevel (the stand-in's own entry for the light engine's work).
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public abstract class class_3560 {
    private final Long2ObjectOpenHashMap<class_2804> layers = new Long2ObjectOpenHashMap<>();

    /** getDataLayer(sectionPos, cached) */
    protected class_2804 method_15522(long sectionPos, boolean cached) { return layers.get(sectionPos); }

    /** getDataLayerData(sectionPos) */
    public class_2804 method_15533(long sectionPos) { return method_15522(sectionPos, false); }

    public void setStoredLevel(class_2338 pos, int level) {
        long section = class_4076.method_18685(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        layers.computeIfAbsent(section, s -> new class_2804())
                .method_12145(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, level);
    }
}
