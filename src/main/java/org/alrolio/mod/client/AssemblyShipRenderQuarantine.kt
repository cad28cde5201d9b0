/*
 * Reference-counts render suppression per ship by owner. Each suppress adds an owner to the ship's
 * set, and each unsuppress removes one; when the set empties, the ship is dropped and the
 * registered callback runs. Reasons are mapped to owners first, so reasons with the same known
 * prefix share one owner.
 */
package org.alrolio.mod.client

import org.alrolio.mod.util.logger

object AssemblyShipRenderQuarantine {
    private val LOGGER by logger()
    /**
     * Insertion-ordered owner set per ship; a ship stays in this map only while it has at least
     * one owner.
     */
    private val suppressedShips = HashMap<Long, MutableSet<String>>()
    private var onFullyUnsuppress: ((Long) -> Unit)? = null

    @JvmStatic
    fun setOnFullyUnsuppress(callback: (Long) -> Unit) {
        onFullyUnsuppress = callback
    }

    @JvmStatic
    @JvmOverloads
    fun suppress(shipId: Long, reason: String = "assembly") {
        val owner = ownerFor(reason)
        val owners = suppressedShips.getOrPut(shipId) { linkedSetOf() }
        // Checked before adding so that the log fires only for the first owner, not for repeats.
        val wasSuppressed = owners.isNotEmpty()
        owners += owner
        if (!wasSuppressed) {
            LOGGER.info("Physics assembly ship render suppressed: ship={}, reason={}", shipId, reason)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun unsuppress(shipId: Long, reason: String = "assembly") {
        val owners = suppressedShips[shipId] ?: return
        // World unload or client reset drops every owner at once.
        if (isClearReason(reason)) {
            owners.clear()
        } else {
            val owner = ownerFor(reason)
            if (owners.remove(owner)) {
                // Fall through to the empty check below.
            } else if (owners.size == 1) {
                // With a single owner left, any unsuppress releases the ship.
                owners.clear()
            }
        }
        if (owners.isEmpty()) {
            suppressedShips.remove(shipId)
            LOGGER.info("Physics assembly ship render unsuppressed: ship={}, reason={}", shipId, reason)
            onFullyUnsuppress?.invoke(shipId)
        }
    }

    @JvmStatic
    fun isSuppressed(shipId: Long): Boolean = suppressedShips[shipId]?.isNotEmpty() == true

    @JvmStatic
    fun isHeldByOwner(shipId: Long, owner: String): Boolean = suppressedShips[shipId]?.contains(owner) == true

    private fun ownerFor(reason: String): String = when {
        // For example, "physics_ghost_split" and "physics_ghost" map to the same owner, so one
        // unsuppress releases both.
        reason.startsWith("physics_ghost") -> "physics_ghost"
        reason.startsWith("staged_assembly") -> "staged_assembly"
        else -> reason
    }

    private fun isClearReason(reason: String): Boolean = reason == "world_unloaded" || reason == "client_reset"
}
