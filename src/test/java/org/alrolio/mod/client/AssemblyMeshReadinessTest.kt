/*
 * Pins the readiness rule: with nothing marked, any ship is ready. Once ships are marked, only
 * those marked true are, so unmarked ship 1 turns false, and after clear() ship 2 is no longer
 * ready either.
 */
package org.alrolio.mod.client

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssemblyMeshReadinessTest {
    @Test
    fun `every ship is ready until one is marked, then only ships marked true`() {
        assertTrue(AssemblyMeshReadiness.isMeshReady(1))
        AssemblyMeshReadiness.markShipMeshReady(2, true)
        AssemblyMeshReadiness.markShipMeshReady(3, false)
        assertTrue(AssemblyMeshReadiness.isMeshReady(2))
        assertFalse(AssemblyMeshReadiness.isMeshReady(3))
        assertFalse(AssemblyMeshReadiness.isMeshReady(1))
        AssemblyMeshReadiness.clear()
        assertFalse(AssemblyMeshReadiness.isMeshReady(2))
    }
}
