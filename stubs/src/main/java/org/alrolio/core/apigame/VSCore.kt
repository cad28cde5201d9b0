// Stand-in for the ship physics core's entry: teleports and packet networking.
package org.alrolio.core.apigame

import org.alrolio.core.api.ships.ServerShip
import org.alrolio.core.api.ships.ShipTransform
import org.alrolio.core.api.world.ServerShipWorld
import org.alrolio.core.impl.game.ships.ShipData
import org.alrolio.core.impl.networking.simple.SimplePacketNetworking
import org.joml.Quaterniond
import org.joml.Quaterniondc
import org.joml.Vector3d
import org.joml.Vector3dc

class ShipTeleportData(
    val newPos: Vector3dc,
    val newRot: Quaterniondc,
    val newVel: Vector3dc,
    val newOmega: Vector3dc,
    val newDimension: String,
    val newScale: Double,
    val newPosInShip: Vector3dc,
)

class VSCore {
    val simplePacketNetworking = SimplePacketNetworking()

    fun newShipTeleportData(
        newPos: Vector3dc,
        newRot: Quaterniondc,
        newVel: Vector3dc,
        newOmega: Vector3dc,
        newDimension: String,
        newScale: Double,
        newPosInShip: Vector3dc,
    ) = ShipTeleportData(newPos, newRot, newVel, newOmega, newDimension, newScale, newPosInShip)

    /**
     * Puts the ship's current positionInShip at newPos; a new positionInShip is then taken with the ship left where
     * that puts it.
     */
    fun teleportShip(world: ServerShipWorld, ship: ServerShip, data: ShipTeleportData) {
        ship as ShipData
        val position = Vector3d(data.newPosInShip).sub(ship.transform.positionInShip).mul(data.newScale)
            .rotate(data.newRot).add(data.newPos)
        ship.transform = ShipTransform(position, Vector3d(data.newPosInShip), Quaterniond(data.newRot), Vector3d(data.newScale))
        ship.velocity = Vector3d(data.newVel)
        ship.angularVelocity = Vector3d(data.newOmega)
    }
}
