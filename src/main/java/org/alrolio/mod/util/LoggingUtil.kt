package org.alrolio.mod.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * A log4j logger named after the receiver's class, for `private val LOGGER by logger()`.
 */
fun <R : Any> R.logger(): Lazy<Logger> = lazy { LogManager.getLogger(this::class.java) }
