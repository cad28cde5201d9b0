/*
 * Walks AssemblyShipRenderQuarantine through its reason bookkeeping and records every ship the
 * full-release callback reports. physics_ghost_a and _b count under the owner prefix
 * physics_ghost, and ship -1 stays hidden until the third release call. client_reset frees ship -2
 * in one call, and world_unloaded on never-hidden ship -3 reports nothing.
 */
package org.alrolio.mod.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssemblyShipRenderQuarantineTest {
    @Test
    fun `owners share prefixes, the last owner releases once, clear reasons release all`() {
        val released = mutableListOf<Long>()
        AssemblyShipRenderQuarantine.setOnFullyUnsuppress { released += it }
        val q = AssemblyShipRenderQuarantine

        q.suppress(-1, "physics_ghost_a")
        q.suppress(-1, "physics_ghost_b")
        q.suppress(-1, "drag")
        assertTrue(q.isHeldByOwner(-1, "physics_ghost"))
        q.unsuppress(-1, "unknown")
        q.unsuppress(-1, "physics_ghost_c")
        assertTrue(q.isSuppressed(-1))
        q.unsuppress(-1, "unknown")
        assertFalse(q.isSuppressed(-1))

        q.suppress(-2, "staged_assembly_commit_started")
        q.suppress(-2, "drag")
        q.unsuppress(-2, "client_reset")
        q.unsuppress(-3, "world_unloaded")
        // Each fully released ship is reported once, -1 included despite its several release
        // calls.
        assertEquals(listOf(-1L, -2L), released)
    }
}
