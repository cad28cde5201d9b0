/*
 * Callable reference with arity one that maps a class_2338 to its method_10062 result, usable as a
 * (class_2338) -> class_2338 function.
 */
package org.alrolio.mod.common.assembly

import kotlin.jvm.internal.FunctionReferenceImpl
import net.minecraft.class_2338

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private object ImmutableBlockPosFunction : FunctionReferenceImpl(
    1,
    class_2338::class.java,
    "immutable",
    "immutable()Lnet/minecraft/core/BlockPos;",
    0
), (class_2338) -> class_2338 {
    override fun invoke(p1: class_2338): class_2338 {
        return p1.method_10062()
    }
}
