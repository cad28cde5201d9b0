/*
 * Tests MechanicalBridges against a block registered under the huge diesel engine's id and placed
 * facing north at (0, 64, 0) before each test. It should have one partner two blocks along its
 * facing, while a facingless block under that id, stone and air have none. isBridgedToBody should
 * join the engine and its partner in either order, but not the engine and an empty set.
 */
package org.alrolio.mod.common.util

import net.minecraft.class_2246
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_2378
import net.minecraft.class_2741
import net.minecraft.class_2960
import net.minecraft.class_7923
import org.alrolio.mod.TestWorld
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MechanicalBridgesTest {
    private val level = TestWorld().level
    private val engineId = class_2960("createdieselgenerators", "huge_diesel_engine")
    private val engine = class_2378.method_10230(class_7923.field_41175, engineId, class_2248(class_2741.field_12481))
    private val enginePos = class_2338(0, 64, 0)

    init {
        level.method_8652(enginePos, engine.method_9564().method_11657(class_2741.field_12481, class_2350.field_11043), 3)
    }

    @Test
    fun `a huge diesel engine is bridged two blocks along its facing, nothing else is`() {
        // North steps z by -1, so two blocks along the facing from z = 0 is z = -2.
        assertEquals(listOf(class_2338(0, 64, -2)), MechanicalBridges.bridgePartners(level, enginePos))

        val facingless = class_2378.method_10230(class_7923.field_41175, engineId, class_2248())
        level.method_8652(class_2338(5, 64, 0), facingless.method_9564(), 3)
        level.method_8652(class_2338(6, 64, 0), class_2246.field_10340.method_9564(), 3)
        // x = 5 holds the facingless block, 6 holds stone and 7 holds nothing, which reads as air.
        for (x in 5..7) assertEquals(emptyList<class_2338>(), MechanicalBridges.bridgePartners(level, class_2338(x, 64, 0)))
    }

    @Test
    fun `a bridge joins a component to the body from either side`() {
        val partner = setOf(class_2338(0, 64, -2))
        assertTrue(MechanicalBridges.isBridgedToBody(level, setOf(enginePos), partner))
        assertTrue(MechanicalBridges.isBridgedToBody(level, partner, setOf(enginePos)))
        assertFalse(MechanicalBridges.isBridgedToBody(level, setOf(enginePos), emptySet()))
    }
}
