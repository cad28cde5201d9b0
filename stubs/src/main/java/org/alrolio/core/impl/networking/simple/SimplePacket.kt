// Stand-in for the ship physics core's packet networking. In one process the client is here too: a packet sent
// to a player's client goes to the handler the client registered for its class.
package org.alrolio.core.impl.networking.simple

import org.alrolio.core.api.world.IPlayer

interface SimplePacket

class SimplePacketNetworking {
    private val registered = HashSet<Class<*>>()
    private val clientHandlers = HashMap<Class<*>, (SimplePacket) -> Unit>()

    fun register(type: Class<out SimplePacket>) {
        registered += type
    }

    fun <T : SimplePacket> registerClientHandler(type: Class<T>, handler: (T) -> Unit) {
        clientHandlers[type] = { handler(type.cast(it)) }
    }

    fun sendToClient(packet: SimplePacket, player: IPlayer) {
        check(packet.javaClass in registered) { "Packet ${packet.javaClass.name} is not registered" }
        clientHandlers[packet.javaClass]?.invoke(packet)
    }
}
