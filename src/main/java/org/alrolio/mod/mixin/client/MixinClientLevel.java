/*
 * Client half of the ship relighting: MixinClientChunkCache hands light updates to ShipWorldLight
 * as they arrive, and this hook lets ShipWorldLight act on them once the client level's own tick
 * has finished. Casting through Object passes the mixin's target instance.
 */
package org.alrolio.mod.mixin.client;

import java.util.function.BooleanSupplier;
import net.minecraft.class_638;
import org.alrolio.mod.client.ShipWorldLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the ship relight queue at the end of every client level tick.
 */
@Mixin(class_638.class)
public abstract class MixinClientLevel {
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
    private void vs$tickShipWorldLight(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ShipWorldLight.tick((class_638) (Object) this);
    }
}
