// Stand-in for the ship physics core's config; connectivity is off until switched on.
package org.alrolio.core.impl.config

object VSCoreConfig {
    val SERVER = Server()

    class Server {
        val sp = Connectivity()
    }

    class Connectivity {
        var enableConnectivity = false
        var enableSplitting = false
        var enableBlockEdgeConnectivity = false
        var enableBlockCornerConnectivity = false
    }
}
