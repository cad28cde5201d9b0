// Stand-in for Minecraft's client (intermediary class_310): its level, and the single player server it runs.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static class_310 instance;

    /** level */
    public class_638 field_1687;
    private final MinecraftServer singleplayerServer;

    public class_310(MinecraftServer singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
        instance = this;
    }

    /** getInstance() */
    public static class_310 method_1551() { return instance; }

    /** getSingleplayerServer() */
    public MinecraftServer method_1576() { return singleplayerServer; }
}
