package org.alrolio.mod.common.util

import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2680
import net.minecraft.class_2753
import net.minecraft.class_7923

/**
 * Pairs of blocks that aren't physically adjacent but are treated as connected
 * through a mechanical bridge.
 *
 * Each block id maps to a function from its block state + block pos to its bridge
 * partner positions. Returns empty if the block state lacks the property the rule reads.
 */
object MechanicalBridges {

    /**
     * Registered rules keyed by block id. Each rule resolves to the partner block(s).
     */
    private val RULES: Map<String, (class_2680, class_2338) -> List<class_2338>> = mapOf(
        // Huge diesel engines: partner at offset +2 along facing.
        "createdieselgenerators:huge_diesel_engine" to { state, pos ->
            val facing = state.method_26204().method_9595().method_11659()
                .firstOrNull { it.method_11899() == "facing" && it is class_2753 } as? class_2753
            // A block lacking a "facing" direction property gets no partner. Otherwise the partner
            // sits two blocks along facing, e.g. facing north from (0,64,0) gives (0,64,-2).
            if (facing == null) emptyList() else listOf(pos.method_10079(state.method_11654(facing), 2))
        }
    )

    fun bridgePartners(level: class_1937, pos: class_2338): List<class_2338> {
        val state = level.method_8320(pos)
        // Air never has a rule, so return before the registry lookup.
        if (state.method_26215()) return emptyList()
        // The registry id renders as "namespace:path", the form used for RULES keys.
        val id = class_7923.field_41175.method_10221(state.method_26204()).toString()
        val rule = RULES[id] ?: return emptyList()
        return rule(state, pos)
    }

    /**
     * Returns true if the mechanical pairing connects [component] to [body]. Checks both
     * directions because a rule may write the bridge on either end.
     */
    fun isBridgedToBody(level: class_1937, component: Set<class_2338>, body: Set<class_2338>): Boolean {
        // An empty side has nothing to connect, so return before any block lookup.
        if (component.isEmpty() || body.isEmpty()) return false
        for (pos in component) {
            if (bridgePartners(level, pos).any(body::contains)) return true
        }
        for (pos in body) {
            if (bridgePartners(level, pos).any(component::contains)) return true
        }
        return false
    }
}
