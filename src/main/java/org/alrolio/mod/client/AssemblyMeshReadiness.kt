/*
 * Keeps per-ship mesh readiness flags in a concurrent map, looked up by ship id.
 */
package org.alrolio.mod.client

import java.util.concurrent.ConcurrentHashMap

object AssemblyMeshReadiness {
    @Volatile
    private var tracking = false
    private val meshReady = ConcurrentHashMap<Long, Boolean>()

    @JvmStatic
    fun markShipMeshReady(shipId: Long, ready: Boolean) {
        tracking = true
        meshReady[shipId] = ready
    }

    @JvmStatic
    fun isMeshReady(shipId: Long): Boolean {
        // Before the first mark, every ship reads as ready; after that, unmarked or forgotten
        // ships read as not ready.
        return !tracking || meshReady[shipId] == true
    }

    @JvmStatic
    fun forget(shipId: Long) {
        meshReady.remove(shipId)
    }

    @JvmStatic
    fun clear() {
        meshReady.clear()
    }
}
