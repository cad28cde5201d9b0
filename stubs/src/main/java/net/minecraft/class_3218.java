// Stand-in for Minecraft's ServerLevel (intermediary class_3218).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkSource = new class_3215();
    private final List<class_3222> players = new ArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension) {
        super(dimension);
        this.server = server;
        // Registers itself with its server here; in the game, the server builds and stores its
        // levels.
        server.levels.add(this);
    }

    /** getServer() */
    public MinecraftServer method_8503() { return server; }

    /** getChunkSource() */
    public class_3215 method_14178() { return chunkSource; }

    /** players() */
    public List<class_3222> method_18456() { return players; }

    /** addNewPlayer(player) */
    public void method_18211(class_3222 player) { players.add(player); }

    /** tick(hasTimeLeft) */
    public void method_18765(BooleanSupplier hasTimeLeft) { chunkSource.method_12127(hasTimeLeft, true); }
}
