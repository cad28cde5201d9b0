/*
 * At start-up, registers the render quarantine packet type with the core's packet networking, then
 * applies the vs2-renxin connectivity defaults, told whether that mod is loaded; AlrolioModTest
 * shows the flags change only when it is.
 */
package org.alrolio.mod

import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import org.alrolio.mod.common.config.VSConnectivityAutoConfig
import org.alrolio.mod.common.getVsCore
import org.alrolio.mod.common.networking.PacketAssemblyShipRenderQuarantine

class AlrolioMod : ModInitializer {
    override fun onInitialize() {
        getVsCore().simplePacketNetworking.register(PacketAssemblyShipRenderQuarantine::class.java)
        VSConnectivityAutoConfig.applyRenxinDefaultsIfNeeded(
            FabricLoader.getInstance().isModLoaded(VSConnectivityAutoConfig.RENXIN_MOD_ID),
        )
    }
}
