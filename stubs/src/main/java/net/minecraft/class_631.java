// Stand-in for Minecraft's ClientChunkCache (intermediary class_631), which the light engine tells of light updates.
package net.minecraft;

public class class_631 {
    final class_638 field_16525; // level

    class_631(class_638 level) { field_16525 = level; }

    /** onLightUpdate(layer, sectionPos) */
    public void method_12247(class_1944 layer, class_4076 pos) { field_16525.method_18113(pos.x, pos.y, pos.z); }
}
