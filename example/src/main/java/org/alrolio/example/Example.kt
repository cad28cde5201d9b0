// The host's part of the example, run as the game by the stand-in launcher: a small single player world in which
// the mod assembles a ship, lights it and pairs a diesel engine, printing what the mod computed.
package org.alrolio.example

import net.minecraft.class_1937
import net.minecraft.class_1944
import net.minecraft.class_2246
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_2378
import net.minecraft.class_2741
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3547
import net.minecraft.class_4076
import net.minecraft.class_638
import net.minecraft.class_7923
import net.minecraft.server.MinecraftServer
import org.alrolio.core.impl.config.VSCoreConfig
import org.alrolio.mod.client.AssemblyShipRenderQuarantine
import org.alrolio.mod.common.assembly.StagedShipAssembler
import org.alrolio.mod.common.util.MechanicalBridges
import org.alrolio.mod.mixinducks.feature.tickets.PlayerKnownShipsDuck
import org.joml.Vector3d

/**
 * Sets up the same single player game as TestWorld: one server, one level holding one player, and
 * a client with its level stored on it before the first tick.
 */
fun main() {
    val server = MinecraftServer()
    val level = class_3218(server, class_1937.field_25179)
    val player = class_3222()
    level.method_18211(player)
    val client = class_310(server)
    val clientLevel = class_638(class_1937.field_25179)
    client.field_1687 = clientLevel
    // One game tick: the server first, then the client level, each told there is time left; the
    // loops below count ticks in these units.
    fun tick() {
        server.method_3748 { true }
        clientLevel.method_8441 { true }
    }

    // The four flags print as false unless vs2-renxin is loaded; with it, AlrolioModTest expects
    // true, true, true, false.
    val sp = VSCoreConfig.SERVER.sp
    println("[config] connectivity=${sp.enableConnectivity} splitting=${sp.enableSplitting} " +
        "edge=${sp.enableBlockEdgeConnectivity} corner=${sp.enableBlockCornerConnectivity}")

    // Registers a block under createdieselgenerators:huge_diesel_engine that has the
    // class_2741.field_12481 property, so the state placed below can carry a value for it.
    val engine = class_2378.method_10230(class_7923.field_41175,
        class_2960("createdieselgenerators", "huge_diesel_engine"), class_2248(class_2741.field_12481))
    val enginePos = class_2338(0, 70, 0)
    level.method_8652(enginePos, engine.method_9564().method_11657(class_2741.field_12481, class_2350.field_11043), 3)
    println("[bridges] diesel engine at (0,70,0) facing north is bridged to ${MechanicalBridges.bridgePartners(level, enginePos)}")

    // A row of stone across the border of chunks 0 and 1.
    val stone = class_2246.field_10340.method_9564()
    // With x shr 4, positions 13..15 fall in chunk 0 and 16..18 in chunk 1.
    val blocks = (13..18).map { class_2338(it, 64, 0) }.toSet()
    blocks.forEach { level.method_8652(it, stone, 3) }
    // Returns at once with a handle. The ship id already exists and the source is locked while the
    // handle waits for chunks, and the listener prints each later phase.
    val handle = StagedShipAssembler.assembleToShipFull(level, blocks, options = StagedShipAssembler.Options(
        lifecycleListener = { println("[assembly]   listener: ${it.phase}") },
    ))
    val shipId = handle.shipId!!
    println("[assembly] assembling ${blocks.size} blocks into ship $shipId: ${handle.state}, " +
        "source locked=${StagedShipAssembler.isLocked(level, blocks.first())}")
    var lastState = handle.state
    // Prints only when the state changes. StagedShipAssemblerTest completes in four ticks and
    // leaves staging within 20 more, so 40 ticks leave room for both.
    for (t in 1..40) {
        tick()
        if (handle.state != lastState) {
            lastState = handle.state
            println("[assembly] tick $t: ${handle.state}, source locked=${StagedShipAssembler.isLocked(level, blocks.first())}, " +
                "client suppressed=${AssemblyShipRenderQuarantine.isSuppressed(shipId)}")
        }
        if (handle.future.isDone && !StagedShipAssembler.isStagingShip(shipId)) {
            println("[assembly] tick $t: collision grace over")
            break
        }
    }
    val ship = handle.future.get().serverShip
    val toCenter = handle.future.get().toCenter
    println("[assembly] ship $shipId: static=${ship.isStatic}, known by player=${(player as PlayerKnownShipsDuck).vs_isKnownShip(shipId)}, " +
        "source (13,64,0) is now air=${level.method_8320(class_2338(13, 64, 0)).method_26215()}")
    // toCenter is in ship coordinates. halfSize = (18 - 13 + 1, 1, 1) / 2 = (3, 0.5, 0.5) puts the
    // centre at world (16.0, 64.5, 0.5) once shipToWorld maps it back, because the ship keeps the
    // blocks' world place.
    println("[assembly] the blocks' centre in the ship ${fmt(toCenter)} is at world ${fmt(ship.shipToWorld.transformPosition(Vector3d(toCenter)))}")

    // Block light: a torch of level 14 below the ship, and the ship's own lamp of level 5.
    val storage = class_3547()
    storage.setStoredLevel(class_2338(15, 63, 0), 14)
    // The box's minimum corner is the row's first block, so dx 0..5 walks the six blocks and the
    // field_11033 step of 1 gives the cell under each, as the print describes.
    val shipBlock = ship.shipAABB!!.let { class_2338(it.minX(), it.minY(), it.minZ()) }
    storage.setStoredLevel(shipBlock.method_10079(class_2350.field_11034, 4).method_10079(class_2350.field_11033, 1), 5)
    // dx = 2 is the cell over world (15,63,0) with the torch of 14, and dx = 4 holds the lamp of
    // 5; each cell reads the brighter of world and own light.
    val cells = (0..5).map { dx -> shipBlock.method_10079(class_2350.field_11034, dx).method_10079(class_2350.field_11033, 1) }
        .joinToString {
            // shr 4 and and 15 split a coordinate into section and local index, flooring for
            // negatives: 63 gives section 3, local 15.
            val section = class_4076.method_18685(it.method_10263() shr 4, it.method_10264() shr 4, it.method_10260() shr 4)
            storage.method_15533(section).method_12139(it.method_10263() and 15, it.method_10264() and 15, it.method_10260() and 15).toString()
        }
    println("[light] block light of the ship's cells under its six blocks (own lamp of 5 under the fifth, world torch of 14 " +
        "under (15,64,0)): $cells")

    // Clearing first leaves only the sections this relight marks. Section (0,3,0) spans y 48..63,
    // so it holds the torch under the ship; MixinClientChunkCache passes the update to
    // ShipWorldLight, and the following tick marks ship sections.
    clientLevel.dirtySections.clear()
    clientLevel.method_2935().method_12247(class_1944.field_9282, class_4076.method_18676(0, 3, 0))
    tick()
    val dirty = clientLevel.dirtySections.map { "(${class_4076.method_18686(it)}, ${class_4076.method_18689(it)}, ${class_4076.method_18690(it)})" }
    println("[relight] after a block light change in world section (0, 3, 0), sections marked dirty: $dirty")
}

private fun fmt(v: Vector3d) = "(%.1f, %.1f, %.1f)".format(v.x, v.y, v.z)
