// Stand-in for the ship physics core's ship data: its blocks' mass, centre of mass, shipyard bounds and active
// chunks, kept from onSetBlock, and its transform, which teleports set.
package org.alrolio.core.impl.game.ships

import org.alrolio.core.api.ships.ChunkClaim
import org.alrolio.core.api.ships.ClientShip
import org.alrolio.core.api.ships.LoadedServerShip
import org.alrolio.core.api.ships.ShipInertiaData
import org.alrolio.core.api.ships.ShipTransform
import org.joml.Vector3d
import org.joml.Vector3dc
import org.joml.Vector3i
import org.joml.primitives.AABBd
import org.joml.primitives.AABBdc
import org.joml.primitives.AABBi
import org.joml.primitives.AABBic

/**
 * Keeps a ship's mass, mass moment and block set up to date from onSetBlock. The centre of mass is
 * the moment divided by the mass, or the position in ship space when there is no mass. The block
 * bounds, moved to world space by the transform, give worldAABB.
 */
class ShipActiveChunksSet {
    private val chunks = HashSet<Pair<Int, Int>>()

    fun add(chunkX: Int, chunkZ: Int) = chunks.add(chunkX to chunkZ)

    fun remove(chunkX: Int, chunkZ: Int) = chunks.remove(chunkX to chunkZ)
}

class ShipData(
    override val id: Long,
    override val chunkClaim: ChunkClaim,
    override var transform: ShipTransform,
) : LoadedServerShip, ClientShip {
    override var isStatic = false
    override var velocity: Vector3dc = Vector3d()
    override var angularVelocity: Vector3dc = Vector3d()
    val activeChunksSet = ShipActiveChunksSet()
    private val blocks = HashSet<Vector3i>()
    private var mass = 0.0
    private val massMoment = Vector3d()

    override val inertiaData: ShipInertiaData
        get() = ShipInertiaData(if (mass > 0.0) massMoment.div(mass, Vector3d()) else Vector3d(transform.positionInShip))

    override val shipAABB: AABBic?
        get() = if (blocks.isEmpty()) null else blocks.fold(AABBi(blocks.first(), blocks.first())) { box, pos -> box.union(pos) }

    override val worldAABB: AABBdc
        get() {
            val box = shipAABB ?: return AABBd(transform.position, transform.position)
            return AABBd(box.minX().toDouble(), box.minY().toDouble(), box.minZ().toDouble(),
                box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0).transform(transform.shipToWorld)
        }

    override val renderTransform: ShipTransform get() = transform
    override val renderAABB: AABBdc get() = worldAABB

    fun onSetBlock(posX: Int, posY: Int, posZ: Int, isAir: Boolean, oldMass: Double, newMass: Double, isRunningOnServer: Boolean) {
        mass += newMass - oldMass
        massMoment.add(Vector3d(posX + 0.5, posY + 0.5, posZ + 0.5).mul(newMass - oldMass))
        if (isAir) {
            blocks.remove(Vector3i(posX, posY, posZ))
        } else {
            blocks.add(Vector3i(posX, posY, posZ))
            activeChunksSet.add(posX shr 4, posZ shr 4)
        }
    }
}
