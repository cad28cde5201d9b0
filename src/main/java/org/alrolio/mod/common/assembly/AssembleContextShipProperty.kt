/*
 * Reflective property reference to AssembleContext.ship; get casts the receiver, so any other type
 * throws ClassCastException.
 */
package org.alrolio.mod.common.assembly

import kotlin.jvm.internal.PropertyReference1Impl

private object AssembleContextShipProperty : PropertyReference1Impl(
    ShipAssembler.AssembleContext::class.java,
    "ship",
    "getShip()Lorg/alrolio/core/api/ships/ServerShip;",
    0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ShipAssembler.AssembleContext).ship
    }
}
