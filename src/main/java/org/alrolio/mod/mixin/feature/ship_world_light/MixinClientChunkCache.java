/*
 * Injected at the head of class_631's onLightUpdate, before the cache applies the update, it
 * forwards the layer, the section position and the client level held in the shadowed final field
 * field_16525. In ShipWorldLightTest, such an update on a world section next to a ship gets that
 * ship's section marked dirty on the following tick.
 */
package org.alrolio.mod.mixin.feature.ship_world_light;

import net.minecraft.class_1944;
import net.minecraft.class_4076;
import net.minecraft.class_631;
import net.minecraft.class_638;
import org.alrolio.mod.client.ShipWorldLight;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells ShipWorldLight of each light update the client receives.
 */
@Mixin(class_631.class)
public abstract class MixinClientChunkCache {
    @Shadow
    @Final
    class_638 field_16525;

    @Inject(method = "onLightUpdate(Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/SectionPos;)V", at = @At("HEAD"))
    private void vs$shipWorldLightUpdate(class_1944 layer, class_4076 sectionPos, CallbackInfo ci) {
        ShipWorldLight.onWorldLightUpdate(field_16525, layer, sectionPos);
    }
}
