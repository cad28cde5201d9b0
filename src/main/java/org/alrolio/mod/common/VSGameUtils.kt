/*
 * Connects the game's levels, players and servers to the ship core. One VSCore is shared, and each
 * MinecraftServer owns one ServerShipWorld, created on the first read from one of its class_3218
 * levels. A class_638 level only reads the world of the server its client runs, and gets null
 * before that world exists. The lookups turn a position into chunk coordinates and return the
 * first ship whose chunk claim holds them.
 */
package org.alrolio.mod.common

import java.util.WeakHashMap
import kotlin.math.floor
import net.minecraft.class_1923
import net.minecraft.class_1937
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_638
import net.minecraft.server.MinecraftServer
import org.alrolio.core.api.ships.ChunkClaim
import org.alrolio.core.api.ships.ClientShip
import org.alrolio.core.api.ships.LoadedServerShip
import org.alrolio.core.api.ships.ServerShip
import org.alrolio.core.api.ships.Ship
import org.alrolio.core.api.world.IPlayer
import org.alrolio.core.api.world.LevelYRange
import org.alrolio.core.api.world.ServerShipWorld
import org.alrolio.core.apigame.VSCore
import org.alrolio.core.internal.world.VsiClientShipWorld
import org.joml.Vector3dc

private val vsCore = VSCore()

/**
 * One ship world per server. In single player the client shows the ships of the server it runs.
 */
private val shipWorlds = WeakHashMap<MinecraftServer, ServerShipWorld>()

fun getVsCore(): VSCore = vsCore

/**
 * WeakHashMap is not thread-safe, so reads and the create-on-miss both hold its lock; its weak
 * keys let a server's ship world go once the server is unreachable.
 */
val class_3218.shipObjectWorld: ServerShipWorld
    get() = synchronized(shipWorlds) { shipWorlds.getOrPut(method_8503()) { ServerShipWorld() } }

val class_638.shipObjectWorld: VsiClientShipWorld?
    get() = class_310.method_1551()?.method_1576()?.let { server -> synchronized(shipWorlds) { shipWorlds[server] } }

val class_1937.dimensionId: String
    get() = method_27983().method_29177().toString()

val class_1937.yRange: LevelYRange
    get() = LevelYRange(method_31607(), method_31600() - 1)

/**
 * Makes a new wrapper on every read, so two reads are not the same object.
 */
val class_3222.playerWrapper: IPlayer
    get() = MinecraftPlayer(this)

private class MinecraftPlayer(val player: class_3222) : IPlayer

fun class_1937.isChunkInShipyard(chunkX: Int, chunkZ: Int): Boolean = ChunkClaim.isChunkInShipyard(chunkX, chunkZ)

fun class_3218.isTickingChunk(pos: class_1923): Boolean = method_14178().method_20591(pos.method_8324())

fun class_638.getShipManagingPos(chunkX: Int, chunkZ: Int): ClientShip? =
    shipObjectWorld?.getLoadedShips_2()?.firstOrNull { it.chunkClaim.contains(chunkX, chunkZ) }

/**
 * Searches every ship, loaded or not, while getLoadedShipManagingPos searches only loaded ones;
 * with several matches, the first in iteration order wins.
 */
fun class_3218.getShipManagingPos(pos: Vector3dc): ServerShip? = shipObjectWorld.allShips.firstOrNull { it.manages(pos) }

fun class_3218.getLoadedShipManagingPos(pos: Vector3dc): LoadedServerShip? =
    shipObjectWorld.loadedShips.firstOrNull { it.manages(pos) }

/**
 * Calling floor before toInt matters for negatives: x = -0.5 floors to -1 and lands in chunk -1,
 * whereas truncation would give 0 and chunk 0.
 */
private fun Ship.manages(pos: Vector3dc): Boolean =
    chunkClaim.contains(floor(pos.x()).toInt() shr 4, floor(pos.z()).toInt() shr 4)
