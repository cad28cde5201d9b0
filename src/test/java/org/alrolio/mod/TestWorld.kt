package org.alrolio.mod

import net.minecraft.class_1937
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_638
import net.minecraft.server.MinecraftServer

/**
 * A single player game: a server with one level and one player, and the client showing it.
 */
class TestWorld {
    val server = MinecraftServer()
    val level = class_3218(server, class_1937.field_25179)
    val player = class_3222().also(level::method_18211)
    val clientLevel = class_638(class_1937.field_25179)

    init {
        class_310(server).field_1687 = clientLevel
    }

    fun tick(times: Int = 1) = repeat(times) {
        server.method_3748 { true }
        clientLevel.method_8441 { true }
    }
}
