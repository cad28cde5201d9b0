/*
 * Carries a ship id, a suppress or unsuppress flag, and the reason string.
 */
package org.alrolio.mod.common.networking

import org.alrolio.core.impl.networking.simple.SimplePacket

data class PacketAssemblyShipRenderQuarantine(
    val shipId: Long,
    val suppress: Boolean,
    val reason: String,
) : SimplePacket
