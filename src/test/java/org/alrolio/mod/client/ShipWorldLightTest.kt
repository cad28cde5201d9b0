/*
 * Exercises ShipWorldLight through the client's light storage and dirty-section set. It checks how
 * a ship section's block light is built from the world and from the ship, when a built layer is
 * reused or rebuilt, which world light updates mark ship sections, and when and how fast a
 * drifting ship is relit. Each test starts from a fresh TestWorld with one ship at world block (0,
 * 64, 0).
 */
package org.alrolio.mod.client

import kotlin.math.PI
import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer
import net.minecraft.class_1944
import net.minecraft.class_2338
import net.minecraft.class_2804
import net.minecraft.class_3547
import net.minecraft.class_4076
import org.alrolio.core.api.ships.ShipTransform
import org.alrolio.core.impl.game.ships.ShipData
import org.alrolio.mod.TestWorld
import org.alrolio.mod.common.dimensionId
import org.alrolio.mod.common.shipObjectWorld
import org.joml.Quaterniond
import org.joml.Vector3d
import org.joml.Vector3i
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShipWorldLightTest {
    private val world = TestWorld()
    private val dirty = world.clientLevel.dirtySections
    /**
     * Exposes method_15522 so a test can read a layer with or without the cached flag.
     */
    private val storage = object : class_3547() {
        fun layer(section: Long, cached: Boolean): class_2804? = method_15522(section, cached)
    }

    // A ship whose claim centre block sits on world block (0, 64, 0).
    private val ship = world.level.shipObjectWorld.createNewShipAtBlock(Vector3i(0, 64, 0), false, 1.0, world.level.dimensionId) as ShipData
    /**
     * The ship block that maps to world (0, 64, 0), taken from positionInShip.
     */
    private val center = ship.transform.positionInShip.let { class_2338(it.x().toInt(), it.y().toInt(), it.z().toInt()) }

    private fun sectionOf(pos: class_2338) = class_4076.method_18685(pos.method_10263() shr 4, pos.method_10264() shr 4, pos.method_10260() shr 4)

    private fun class_2804.at(pos: class_2338) = method_12139(pos.method_10263() and 15, pos.method_10264() and 15, pos.method_10260() and 15)

    private fun addBlock(pos: class_2338) = ship.onSetBlock(pos.method_10263(), pos.method_10264(), pos.method_10260(), false, 0.0, 1.0, true)

    private fun place(dx: Double, rotation: Quaterniond = Quaterniond()) {
        // Adds dx to the current position rather than setting it, so successive calls accumulate
        // drift.
        ship.transform = ShipTransform(Vector3d(ship.transform.position).add(dx, 0.0, 0.0), ship.transform.positionInShip, rotation, ship.transform.scaling)
    }

    /**
     * Eight ticks flush relights queued by the setup, then clearing the set leaves only marks made
     * after this point.
     */
    private fun drainQueue() {
        world.tick(8)
        dirty.clear()
    }

    @Test
    fun `a ship section's light is the brighter of the world's under each cell and its own, rebuilt after 200 ms`() {
        val east = class_2338(center.method_10263() + 1, center.method_10264(), center.method_10260())
        storage.setStoredLevel(class_2338(0, 64, 0), 12)
        storage.setStoredLevel(class_2338(0, 64, -1), 9)
        storage.setStoredLevel(east, 3)
        val section = sectionOf(center)
        val worldSection = class_4076.method_18685(0, 4, 0)
        // A world section reads the same layer either way, while the ship section's cached read
        // gives 0 because nothing has built it yet.
        assertSame(storage.layer(worldSection, true), storage.layer(worldSection, false))
        assertEquals(0, storage.layer(section, true)!!.at(center))

        val built = storage.method_15533(section)
        // The centre cell reads 12 from world (0,64,0) over its own 0; the east cell reads its own
        // 3 over unlit world (1,64,0).
        assertEquals(listOf(12, 3), listOf(built.at(center), built.at(east)))
        place(0.0, Quaterniond().rotateY(PI / 2))
        // A new transform alone does not rebuild the layer; invalidate does.
        assertSame(built, storage.method_15533(section))
        ShipWorldLight.invalidate(section)
        val rotated = storage.method_15533(section)
        assertNotSame(built, rotated)
        // A quarter turn about Y sends ship +x to world -z, so the east cell now sits over
        // (0,64,-1), and that 9 beats its own 3.
        assertEquals(listOf(12, 9), listOf(rotated.at(center), rotated.at(east)))
        Thread.sleep(210)
        // After more than 200 ms, a read builds a fresh layer even without invalidation.
        assertNotSame(rotated, storage.method_15533(section))
    }

    @Test
    fun `a block light change near a ship marks its section dirty, and has Sodium rebuild it`() {
        addBlock(center)
        drainQueue()
        val lightUpdates = world.clientLevel.method_2935()
        // This update on field_9284 leaves the ship section clean; the field_9282 update below,
        // with sodium reported loaded, marks it and schedules a Sodium rebuild.
        lightUpdates.method_12247(class_1944.field_9284, class_4076.method_18676(0, 4, 0))
        world.tick()
        assertFalse(sectionOf(center) in dirty)

        System.setProperty("stub.mods", "sodium")
        try {
            lightUpdates.method_12247(class_1944.field_9282, class_4076.method_18676(0, 4, 0))
            world.tick()
        } finally {
            System.clearProperty("stub.mods")
        }
        assertTrue(sectionOf(center) in dirty)
        assertTrue(sectionOf(center) in SodiumWorldRenderer.instance().scheduledRebuilds)
    }

    @Test
    fun `a ship that drifts over half a block is relit, 96 sections a tick`() {
        addBlock(center)
        // 64 blocks is 4 sections on each axis, so the ship spans 5 × 5 × 5 = 125 sections.
        addBlock(class_2338(center.method_10263() + 64, center.method_10264() + 64, center.method_10260() + 64))
        drainQueue()
        // 0.4 blocks of drift stays within half a block, so nothing is relit.
        place(0.4)
        world.tick(4)
        assertEquals(0, dirty.size)

        // Total drift is now 0.6. Within four ticks the relight starts, marks 96 sections in its
        // first tick and the remaining 29 in the next.
        place(0.2)
        for (i in 1..4) if (dirty.isEmpty()) world.tick()
        assertEquals(96, dirty.size)
        world.tick()
        assertEquals(125, dirty.size)
    }
}
