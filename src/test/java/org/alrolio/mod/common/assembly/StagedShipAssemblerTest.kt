/*
 * Runs StagedShipAssembler on a TestWorld, where MixinServerLevel advances jobs each tick, and
 * checks each outcome for a row of three stones: completion, cancellation, failure and client
 * hiding. Each handle is followed through its state, the listener's phases, the future, the shell
 * ship in the ship world, the source lock and blocks, and whether the claimed chunks tick. The
 * first test also starts a second assembly from inside a listener.
 */
package org.alrolio.mod.common.assembly

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import net.minecraft.class_1923
import net.minecraft.class_2246
import net.minecraft.class_2338
import org.alrolio.core.api.ships.ServerShip
import org.alrolio.mod.TestWorld
import org.alrolio.mod.client.AssemblyShipRenderQuarantine
import org.alrolio.mod.common.assembly.StagedShipAssembler.LifecyclePhase
import org.alrolio.mod.common.assembly.StagedShipAssembler.Options
import org.alrolio.mod.common.assembly.StagedShipAssembler.State
import org.alrolio.mod.common.isTickingChunk
import org.alrolio.mod.common.shipObjectWorld
import org.alrolio.mod.mixinducks.feature.tickets.PlayerKnownShipsDuck
import org.joml.Vector3d
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StagedShipAssemblerTest {
    private val world = TestWorld()
    private val level = world.level
    private val stone = class_2246.field_10340.method_9564()
    // Across the border of chunks 0 and 1.
    private val blocks = setOf(class_2338(15, 64, 0), class_2338(16, 64, 0), class_2338(17, 64, 0))
    private val events = mutableListOf<LifecyclePhase>()
    /**
     * Records only phases, in order, so tests compare exact sequences.
     */
    private val options = Options(lifecycleListener = { events += it.phase })

    init {
        blocks.forEach { level.method_8652(it, stone, 3) }
    }

    /**
     * The chunks under the box's minimum and maximum corners, which cover a ship one block deep in
     * z.
     */
    private fun chunksOf(ship: ServerShip) =
        ship.shipAABB!!.let { setOf(class_1923(it.minX() shr 4, it.minZ() shr 4), class_1923(it.maxX() shr 4, it.maxZ() shr 4)) }

    private fun sourceIsStone() = blocks.all { level.method_8320(it) === stone }

    @Test
    fun `blocks move into a ship that keeps their world place`() {
        val handle = StagedShipAssembler.assembleToShipFull(level, blocks, options = options)
        // Right after the call, the job waits for chunks and already has a shell ship and a locked
        // source.
        assertEquals(State.WAITING_FOR_CHUNKS, handle.state)
        val shell = level.shipObjectWorld.allShips.getById(handle.shipId!!)!!
        // The shell sits 512 blocks above the row's centre height of 64.5.
        assertEquals(64 + 512 + 0.5, shell.transform.position.y())
        assertTrue(StagedShipAssembler.isLocked(level, class_2338(15, 64, 0)))
        world.tick(4)
        // Four ticks take the job from waiting through commit and reveal to completion.
        assertEquals(State.COMPLETED, handle.state)
        assertEquals(listOf(LifecyclePhase.COMMIT_STARTED, LifecyclePhase.REVEAL_STARTED, LifecyclePhase.COMPLETED), events)
        val context = handle.future.get()
        val ship = context.serverShip
        assertSame(shell, ship)
        assertFalse(ship.isStatic)
        assertTrue((world.player as PlayerKnownShipsDuck).vs_isKnownShip(ship.id))
        assertFalse(StagedShipAssembler.isLocked(level, class_2338(15, 64, 0)))
        assertTrue(blocks.all { level.method_8320(it).method_26215() })
        val box = ship.shipAABB!!
        // Along x, minX + 2 is the third stone, now in the shipyard.
        assertSame(stone, level.method_8320(class_2338(box.minX() + 2, box.minY(), box.minZ())))
        val worldCenter = ship.shipToWorld.transformPosition(Vector3d(context.toCenter))
        // The row 15..17 has its centre at 15 + 3/2 = 16.5 on x, so the ship keeps the blocks'
        // world place.
        assertTrue(worldCenter.distance(16.5, 64.5, 0.5) < 1e-6, "toCenter lands on $worldCenter")
        val chunks = chunksOf(ship)
        assertTrue(chunks.all { level.isTickingChunk(it) })

        // Staging continues past completion: the id stays staging for up to 20 ticks, and the
        // chunks stop ticking one tick after that.
        assertTrue(StagedShipAssembler.isStagingShip(ship.id))
        world.tick(20)
        assertFalse(StagedShipAssembler.isStagingShip(ship.id))
        world.tick()
        assertTrue(chunks.none { level.isTickingChunk(it) })

        // A listener that starts another assembly while tick() walks the jobs.
        val single = setOf(class_2338(0, 70, 0)).onEach { level.method_8652(it, stone, 3) }
        val started = mutableListOf<CompletableFuture<ServerShip>>()
        // The listener calls assembleToShip while tick walks the jobs; the new job still runs, and
        // its future ends with the newest ship.
        StagedShipAssembler.assembleToShipFull(level, setOf(class_2338(0, 72, 0)).onEach { level.method_8652(it, stone, 3) }, options = Options(
            lifecycleListener = { if (it.phase == LifecyclePhase.COMMIT_STARTED) started += StagedShipAssembler.assembleToShip(level, single) },
        ))
        world.tick(8)
        assertSame(level.shipObjectWorld.allShips.last(), started.single().get())
    }

    @Test
    fun `cancel before the move deletes the shell and leaves the blocks`() {
        val handle = StagedShipAssembler.assembleToShipFull(level, blocks, options = options)
        // After one tick the shell's chunks are ticking, and cancelling before the move succeeds.
        world.tick()
        val chunks = chunksOf(level.shipObjectWorld.allShips.getById(handle.shipId!!)!!)
        assertTrue(chunks.all { level.isTickingChunk(it) })
        assertTrue(StagedShipAssembler.cancel(handle))
        // Cancellation lands on the next tick: the future is cancelled, only CANCELLED is
        // reported, the shell is gone and the stone stays.
        world.tick()
        assertEquals(State.CANCELLED, handle.state)
        assertTrue(handle.future.isCancelled)
        assertEquals(listOf(LifecyclePhase.CANCELLED), events)
        assertNull(level.shipObjectWorld.allShips.getById(handle.shipId!!))
        assertTrue(sourceIsStone())
        // Chunks stop ticking a tick later, and a second cancel returns false.
        world.tick()
        assertTrue(chunks.none { level.isTickingChunk(it) })
        assertFalse(StagedShipAssembler.cancel(handle))
    }

    @Test
    fun `no valid blocks, or chunks that do not tick in time, fail the handle`() {
        // An empty set and a single air position both fail at once, with no shell and the same
        // message in the future's cause.
        for (input in listOf(emptySet(), setOf(class_2338(0, 100, 0)))) {
            val handle = StagedShipAssembler.assembleToShipFull(level, input)
            assertEquals(State.FAILED, handle.state)
            assertNull(handle.shipId)
            val error = assertThrows(ExecutionException::class.java) { handle.future.get() }
            assertEquals("Staged assembly received no valid blocks", error.cause!!.message)
        }

        // With timeoutTicks = 1 the chunks are not ready in time, so after two ticks the job
        // fails, deletes its shell and leaves the stone.
        val handle = StagedShipAssembler.assembleToShipFull(level, blocks, options = options.copy(timeoutTicks = 1))
        world.tick(2)
        assertEquals(State.FAILED, handle.state)
        assertEquals(listOf(LifecyclePhase.FAILED), events)
        val error = assertThrows(ExecutionException::class.java) { handle.future.get() }
        assertTrue(error.cause!!.message!!.startsWith("Timed out"))
        assertNull(level.shipObjectWorld.allShips.getById(handle.shipId!!))
        assertTrue(sourceIsStone())
    }

    @Test
    fun `the client hides the ship from the commit until completion`() {
        val released = mutableListOf<Long>()
        AssemblyShipRenderQuarantine.setOnFullyUnsuppress { released += it }
        val handle = StagedShipAssembler.assembleToShipFull(level, blocks)
        val shipId = handle.shipId!!
        val seen = mutableListOf<Boolean>()
        // Suppression covers only the second tick, from commit to reveal, and the callback reports
        // the ship once.
        repeat(4) {
            world.tick()
            seen += AssemblyShipRenderQuarantine.isSuppressed(shipId)
        }
        assertEquals(listOf(false, true, false, false), seen)
        assertEquals(listOf(shipId), released)

        // Cancelled before any tick, this job never commits, so it is never hidden and the
        // callback list stays unchanged.
        val cancelled = StagedShipAssembler.assembleToShipFull(level, setOf(class_2338(0, 70, 0)).onEach { level.method_8652(it, stone, 3) })
        StagedShipAssembler.cancel(cancelled)
        world.tick()
        assertEquals(State.CANCELLED, cancelled.state)
        assertEquals(listOf(shipId), released)
    }
}
