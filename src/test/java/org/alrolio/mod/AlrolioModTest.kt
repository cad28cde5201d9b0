/*
 * Checks that the mod's start-up leaves the four connectivity flags of the shared
 * VSCoreConfig.SERVER.sp off without vs2-renxin, and turns on all but corner connectivity with it.
 */
package org.alrolio.mod

import org.alrolio.core.impl.config.VSCoreConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AlrolioModTest {
    private val sp = VSCoreConfig.SERVER.sp

    private fun flags() = listOf(sp.enableConnectivity, sp.enableSplitting, sp.enableBlockEdgeConnectivity, sp.enableBlockCornerConnectivity)

    @Test
    fun `start switches connectivity on only with vs2-renxin installed`() {
        AlrolioMod().onInitialize()
        assertEquals(listOf(false, false, false, false), flags())

        // Here isModLoaded answers from this property; finally clears it so later tests see no
        // extra mod.
        System.setProperty("stub.mods", "vs2-renxin")
        try {
            AlrolioMod().onInitialize()
        } finally {
            System.clearProperty("stub.mods")
        }
        assertEquals(listOf(true, true, true, false), flags())
    }
}
