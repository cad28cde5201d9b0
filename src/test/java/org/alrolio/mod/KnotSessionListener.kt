package org.alrolio.mod

import net.fabricmc.loader.impl.launch.knot.Knot
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener

/**
 * Starts the mod as the launcher does, before any test class (or game class) is loaded.
 */
class KnotSessionListener : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) = Knot.start()
}
