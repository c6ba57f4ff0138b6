/*
 * Top-level helpers that forward logging calls to the shared LoggerBase instance and return null,
 * without logging, when no instance is available.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.visa.logger.LogLevel

internal fun Any.logDebugFor(message: String): Unit? {
    val logger = LoggerBase.getInstance() ?: return null
    // A debug message is dropped when the logger's verbosity is set above DEBUG; the receiver's
    // simple class name serves as the tag.
    if (logger.getVerbosity() > LogLevel.DEBUG) return null
    logger.debug(javaClass.simpleName, message)
    return Unit
}

internal fun logDebug(tag: String, message: String): Unit? =
    LoggerBase.getInstance()?.debug(tag, message)

internal fun logTrace(tag: String, message: String): Unit? =
    LoggerBase.getInstance()?.trace(tag, message)

internal fun logWarn(tag: String, message: String, throwable: Throwable? = null): Unit? =
    LoggerBase.getInstance()?.warn(tag, message, throwable)

internal fun logError(tag: String, message: String, throwable: Throwable? = null): Unit? =
    LoggerBase.getInstance()?.error(tag, message, throwable)
