package org.alrolio.mod.common.assembly

import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_2680
import net.minecraft.class_3218
import org.alrolio.core.api.ships.ServerShip
import org.alrolio.core.impl.game.ships.ShipData
import org.alrolio.mod.common.util.toJOMLD
import org.joml.Vector3d
import org.joml.Vector3i

/**
 * Moves blocks of a level (or of a ship) into a ship's shipyard.
 */
object ShipAssembler {
    // Every block weighs the same.
    private const val BLOCK_MASS = 100.0

    /**
     * fromCenter is the moved structure's centre where it came from, toCenter its centre in the ship.
     */
    data class AssembleContext(val ship: ServerShip, val fromCenter: Vector3d, val toCenter: Vector3d) {
        val serverShip: ServerShip get() = ship
    }

    fun isValidShipBlock(state: class_2680): Boolean = !state.method_26215()

    fun findMinAndMax(blocks: Collection<class_2338>): Pair<class_2338, class_2338> = Pair(
        class_2338(blocks.minOf { it.method_10263() }, blocks.minOf { it.method_10264() }, blocks.minOf { it.method_10260() }),
        class_2338(blocks.maxOf { it.method_10263() }, blocks.maxOf { it.method_10264() }, blocks.maxOf { it.method_10260() }),
    )

    /**
     * Moves each block so that the box minB..maxB is centred on targetCenter, rounding up, and leaves air behind;
     * the ships' masses follow. beforeChunkUpdatesRestart gets the context before this returns.
     */
    fun moveBlocksFromTo(
        level: class_3218,
        blocks: Set<class_2338>,
        fromShip: ServerShip?,
        toShip: ServerShip,
        minB: class_2338,
        maxB: class_2338,
        targetCenter: Vector3i,
        updateNeighbours: Boolean,
        beforeChunkUpdatesRestart: (AssembleContext) -> Unit = {},
    ): Triple<Boolean, AssembleContext, Vector3d> {
        val halfSize = maxB.toJOMLD().sub(minB.toJOMLD()).add(1.0, 1.0, 1.0).div(2.0)
        val newMin = Vector3d(targetCenter).sub(halfSize).ceil()
        val air = class_2246.field_10124.method_9564()
        val toShipData = toShip as ShipData
        for (pos in blocks) {
            val state = level.method_8320(pos)
            if (!isValidShipBlock(state)) continue
            val target = class_2338(
                newMin.x.toInt() + pos.method_10263() - minB.method_10263(),
                newMin.y.toInt() + pos.method_10264() - minB.method_10264(),
                newMin.z.toInt() + pos.method_10260() - minB.method_10260(),
            )
            level.method_8652(target, state, 3)
            toShipData.onSetBlock(target.method_10263(), target.method_10264(), target.method_10260(), false, 0.0, BLOCK_MASS, true)
            level.method_8652(pos, air, 3)
            (fromShip as? ShipData)?.onSetBlock(pos.method_10263(), pos.method_10264(), pos.method_10260(), true, BLOCK_MASS, 0.0, true)
            if (updateNeighbours) level.method_8452(pos, air.method_26204())
        }
        val context = AssembleContext(toShip, minB.toJOMLD().add(halfSize), newMin.add(halfSize))
        beforeChunkUpdatesRestart(context)
        return Triple(true, context, context.toCenter)
    }
}
