/*
 * Hooks the return of getDataLayer on class_3560 so that, on the client, uncached requests for
 * shipyard sections made on a class_3547 instance get their layer from
 * ShipWorldLight.buildBlockLayer instead of the stored one. The stored layer is passed along as
 * the section's own light, and world layers are fetched through the shadowed method_15522.
 */
package org.alrolio.mod.mixin.feature.ship_world_light;

import net.minecraft.class_2804;
import net.minecraft.class_310;
import net.minecraft.class_3547;
import net.minecraft.class_3560;
import net.minecraft.class_4076;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.alrolio.mod.client.ShipWorldLight;
import org.alrolio.mod.common.VSGameUtilsKt;

@Mixin(class_3560.class)
public abstract class MixinLayerLightSectionStorage {

    @Shadow
    protected abstract class_2804 method_15522(long sectionPos, boolean cached);

    @Inject(method = "getDataLayer(JZ)Lnet/minecraft/world/level/chunk/DataLayer;", at = @At("RETURN"), cancellable = true)
    private void vs$shipWorldBlockLight(long sectionPos, boolean cached, CallbackInfoReturnable<class_2804> cir) {
        // The mixin applies to class_3560, so instances that are not class_3547 pass through
        // unchanged.
        if (!((Object) this instanceof class_3547)) {
            return;
        }
        if (cached) return; // uncached path only
        // Server-side lookups are recognised by thread name alone; any other thread continues.
        if (Thread.currentThread().getName().equals("Server thread")) return; // client only

        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        final class_638 level = mc.field_1687;
        if (level == null) return;

        final int sx = class_4076.method_18686(sectionPos);
        final int sz = class_4076.method_18690(sectionPos);
        // Shipyard membership is decided by the section's x and z alone.
        if (!VSGameUtilsKt.isChunkInShipyard(level, sx, sz)) return; // only shipyard sections

        // The stored result, possibly null, becomes the section's own light inside
        // buildBlockLayer.
        final class_2804 original = cir.getReturnValue();
        // The lambda captures this storage, so world light is read from the same instance that
        // received the request.
        final class_2804 result = ShipWorldLight.buildBlockLayer(
                level,
                sectionPos,
                original,
                worldSection -> this.method_15522(worldSection, false));
        cir.setReturnValue(result);
    }
}
