// Stand-in for the ship physics core's client ship world.
package org.alrolio.core.internal.world

import org.alrolio.core.api.ships.ClientShip

interface VsiClientShipWorld {
    fun getLoadedShips_2(): Iterable<ClientShip>
}
