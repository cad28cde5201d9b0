/*
 * On the client, handles the render quarantine packet: a suppress packet adds its reason to that
 * ship in AssemblyShipRenderQuarantine and any other packet removes it, which hides a ship from
 * the staged commit until completion.
 */
package org.alrolio.mod

import net.fabricmc.api.ClientModInitializer
import org.alrolio.mod.client.AssemblyShipRenderQuarantine
import org.alrolio.mod.common.getVsCore
import org.alrolio.mod.common.networking.PacketAssemblyShipRenderQuarantine

class AlrolioModClient : ClientModInitializer {
    override fun onInitializeClient() {
        getVsCore().simplePacketNetworking.registerClientHandler(PacketAssemblyShipRenderQuarantine::class.java) { packet ->
            if (packet.suppress) {
                AssemblyShipRenderQuarantine.suppress(packet.shipId, packet.reason)
            } else {
                AssemblyShipRenderQuarantine.unsuppress(packet.shipId, packet.reason)
            }
        }
    }
}
