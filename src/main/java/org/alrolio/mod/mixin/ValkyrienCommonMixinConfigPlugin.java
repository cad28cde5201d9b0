/*
 * Mixin config plugin that leaves every mixin as configured: shouldApplyMixin always returns true,
 * the load, target and apply hooks do nothing, and returning null from getRefMapperConfig and
 * getMixins adds no refmap or extra mixins. getVSRenderer asks Fabric Loader on each call whether
 * a mod with id sodium is loaded, and answers SODIUM if so and VANILLA otherwise.
 */
package org.alrolio.mod.mixin;

import java.util.List;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import org.alrolio.mod.compat.VSRenderer;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class ValkyrienCommonMixinConfigPlugin implements IMixinConfigPlugin {
    public static VSRenderer getVSRenderer() {
        return FabricLoader.getInstance().isModLoaded("sodium") ? VSRenderer.SODIUM : VSRenderer.VANILLA;
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
