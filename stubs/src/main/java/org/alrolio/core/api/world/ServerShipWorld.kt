// Stand-in for the ship physics core's ship world: the ships of one server, each in its own shipyard claim. In one
// process (single player) the client sees the same ships, so this world is also the client's.
package org.alrolio.core.api.world

import org.alrolio.core.api.ships.ChunkClaim
import org.alrolio.core.api.ships.ClientShip
import org.alrolio.core.api.ships.LoadedServerShip
import org.alrolio.core.api.ships.Ship
import org.alrolio.core.api.ships.ServerShip
import org.alrolio.core.api.ships.ShipTransform
import org.alrolio.core.impl.game.ships.ShipData
import org.alrolio.core.internal.world.VsiClientShipWorld
import org.joml.Quaterniond
import org.joml.Vector3d
import org.joml.Vector3i
import org.joml.Vector3ic

interface IPlayer

class LevelYRange(val minY: Int, val maxY: Int)

class QueryableShipData<S : Ship>(private val ships: Map<Long, S>) : Iterable<S> by ships.values {
    fun getById(id: Long): S? = ships[id]
}

class ServerShipWorld : VsiClientShipWorld {
    private val ships = LinkedHashMap<Long, ShipData>()
    val allShips = QueryableShipData<ServerShip>(ships)
    val loadedShips = QueryableShipData<LoadedServerShip>(ships)

    /** The centre block of the new ship's claim, at blockPos's height, sits on blockPos; ships are loaded at once. */
    fun createNewShipAtBlock(blockPos: Vector3ic, createShipObjectImmediately: Boolean, scaling: Double, dimensionId: String): ServerShip {
        val id = nextId++
        val claim = ChunkClaim(id.toInt())
        val center = claim.getCenterBlockCoordinates(LevelYRange(blockPos.y(), blockPos.y()), Vector3i())
        val transform = ShipTransform(
            Vector3d(blockPos).add(0.5, 0.5, 0.5),
            Vector3d(center).add(0.5, 0.5, 0.5),
            Quaterniond(),
            Vector3d(scaling),
        )
        return ShipData(id, claim, transform).also { ships[id] = it }
    }

    fun deleteShip(ship: ServerShip) {
        ships.remove(ship.id)
    }

    override fun getLoadedShips_2(): Iterable<ClientShip> = ships.values

    companion object {
        // Ship ids, and so claims, are unique in the process.
        private var nextId = 0L
    }
}
