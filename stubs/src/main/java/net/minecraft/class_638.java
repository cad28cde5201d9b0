// Stand-in for Minecraft's ClientLevel (intermediary class_638); dirtySections holds what the renderer would rebuild.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.function.BooleanSupplier;

public class class_638 extends class_1937 {
    private final class_631 chunkSource = new class_631(this);
    public final LongLinkedOpenHashSet dirtySections = new LongLinkedOpenHashSet();

    public class_638(class_5321<class_1937> dimension) { super(dimension); }

    /** getChunkSource() */
    public class_631 method_2935() { return chunkSource; }

    /** setSectionDirty(x, y, z) */
    public void method_18113(int x, int y, int z) { dirtySections.add(class_4076.method_18685(x, y, z)); }

    /** tick(hasTimeLeft): the stand-in world has nothing of its own to tick. */
    public void method_8441(BooleanSupplier hasTimeLeft) {}
}
