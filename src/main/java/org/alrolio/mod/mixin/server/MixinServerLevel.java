/*
 * Server half of staged assembly: StagedShipAssembler.tick runs with the level after each
 * class_3218 tick, so handles advance only as their level ticks. In StagedShipAssemblerTest, a
 * three-block ship needs four ticks from start to COMPLETED.
 */
package org.alrolio.mod.mixin.server;

import java.util.function.BooleanSupplier;
import net.minecraft.class_3218;
import org.alrolio.mod.common.assembly.StagedShipAssembler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Advances staged assemblies at the end of every server level tick.
 */
@Mixin(class_3218.class)
public abstract class MixinServerLevel {
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
    private void vs$tickStagedAssembly(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        StagedShipAssembler.tick((class_3218) (Object) this);
    }
}
