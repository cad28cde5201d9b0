// Stand-in for Minecraft's MinecraftServer: a tick counter that ticks its levels.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.class_3218;

public class MinecraftServer {
    public final List<class_3218> levels = new ArrayList<>();
    private int tickCount;

    /** getTickCount() */
    public int method_3780() { return tickCount; }

    /** tickServer(hasTimeLeft) */
    public void method_3748(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (class_3218 level : levels) level.method_18765(hasTimeLeft);
    }
}
