/*
 * When the vs2-renxin mod is loaded, turns on connectivity, splitting and edge connectivity in the
 * server ship config. It then logs whether anything changed, along with the resulting flags.
 */
package org.alrolio.mod.common.config

import org.alrolio.core.impl.config.VSCoreConfig
import org.alrolio.mod.util.logger

object VSConnectivityAutoConfig {
    const val RENXIN_MOD_ID = "vs2-renxin"

    private val LOGGER by logger()

    fun applyRenxinDefaultsIfNeeded(isRenxinLoaded: Boolean) {
        // Without the mod, the config is never touched or logged.
        if (!isRenxinLoaded) return

        val connectivity = VSCoreConfig.SERVER.sp
        // Stays false if all three flags were already on, so the log shows that the run changed
        // nothing.
        var changed = false
        if (!connectivity.enableConnectivity) {
            connectivity.enableConnectivity = true
            changed = true
        }
        if (!connectivity.enableSplitting) {
            connectivity.enableSplitting = true
            changed = true
        }
        if (!connectivity.enableBlockEdgeConnectivity) {
            connectivity.enableBlockEdgeConnectivity = true
            changed = true
        }
        // Corner connectivity is left as configured.

        LOGGER.info(
            "Detected {}; natural splitting config applied: changed={}, enableConnectivity={}, enableSplitting={}, " +
                "enableBlockEdgeConnectivity={}, enableBlockCornerConnectivity={}",
            RENXIN_MOD_ID,
            changed,
            connectivity.enableConnectivity,
            connectivity.enableSplitting,
            connectivity.enableBlockEdgeConnectivity,
            connectivity.enableBlockCornerConnectivity,
        )
    }
}
