// Stand-in for the ship physics core's ship API: a ship's id, shipyard claim, transform, bounds and motion.
package org.alrolio.core.api.ships

import org.alrolio.core.api.world.LevelYRange
import org.joml.Matrix4d
import org.joml.Matrix4dc
import org.joml.Quaterniondc
import org.joml.Vector3d
import org.joml.Vector3dc
import org.joml.Vector3i
import org.joml.primitives.AABBdc
import org.joml.primitives.AABBic

interface Ship {
    val id: Long
    val chunkClaim: ChunkClaim
    val transform: ShipTransform
    val shipToWorld: Matrix4dc get() = transform.shipToWorld
    /** The ship's blocks in shipyard coordinates, both ends inclusive; null while it has none. */
    val shipAABB: AABBic?
    val worldAABB: AABBdc
}

interface ServerShip : Ship {
    var isStatic: Boolean
    val velocity: Vector3dc
    val angularVelocity: Vector3dc
    val inertiaData: ShipInertiaData
}

interface LoadedServerShip : ServerShip

interface ClientShip : Ship {
    val renderTransform: ShipTransform
    val renderAABB: AABBdc?
}

class ShipInertiaData(val centerOfMass: Vector3dc)

/** Places positionInShip at position, rotated and scaled around it. */
class ShipTransform(
    val position: Vector3dc,
    val positionInShip: Vector3dc,
    val shipToWorldRotation: Quaterniondc,
    val scaling: Vector3dc,
) {
    val positionInWorld: Vector3dc get() = position
    val shipToWorld: Matrix4dc = Matrix4d().translate(position).rotate(shipToWorldRotation).scale(scaling)
        .translate(Vector3d(positionInShip).negate())
    val worldToShip: Matrix4dc = shipToWorld.invert(Matrix4d())
}

/** A square of SIZE x SIZE chunks in the shipyard, which starts at chunk (SHIPYARD_START, SHIPYARD_START). */
class ChunkClaim(private val index: Int) {
    private val minChunkX = SHIPYARD_START + index * SIZE

    fun contains(chunkX: Int, chunkZ: Int): Boolean =
        chunkX in minChunkX until minChunkX + SIZE && chunkZ in SHIPYARD_START until SHIPYARD_START + SIZE

    fun getCenterBlockCoordinates(yRange: LevelYRange, dest: Vector3i): Vector3i =
        dest.set((minChunkX + SIZE / 2) shl 4, (yRange.minY + yRange.maxY) / 2, (SHIPYARD_START + SIZE / 2) shl 4)

    companion object {
        const val SHIPYARD_START = 1_000_000
        const val SIZE = 256

        fun isChunkInShipyard(chunkX: Int, chunkZ: Int): Boolean = chunkX >= SHIPYARD_START && chunkZ >= SHIPYARD_START
    }
}
