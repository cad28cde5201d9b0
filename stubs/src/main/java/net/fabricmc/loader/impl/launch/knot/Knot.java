// Stand-in for Fabric Loader's launcher (Knot): it applies the mixin configs named by the fabric.mod.json files on
// the class path through a runtime class file transformer, runs the main then the client entrypoints, and then runs
// the game main class named as its first argument.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Knot {
    private static boolean started;

    public static void main(String[] args) throws Throwable {
        start();
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** Installs the mixins and runs the entrypoints, once; it must run before any game class is loaded. */
    public static synchronized void start() throws ReflectiveOperationException {
        if (started) return;
        started = true;
        List<JsonObject> mods = FabricLoader.getInstance().getModMetadata();
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        MixinServiceKnot.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null) return null;
                try {
                    return MixinServiceKnot.transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    t.printStackTrace(); // the JVM would drop it without a word
                    return null;
                }
            }
        });
        runEntrypoints(mods, "main", ModInitializer.class, ModInitializer::onInitialize);
        runEntrypoints(mods, "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
    }

    private static <T> void runEntrypoints(List<JsonObject> mods, String key, Class<T> type, Consumer<T> run)
            throws ReflectiveOperationException {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                run.accept(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
    }
}
