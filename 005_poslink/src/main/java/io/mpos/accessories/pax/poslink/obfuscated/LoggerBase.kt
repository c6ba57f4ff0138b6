/*
 * Abstract event consumer that turns tag, message and throwable calls into LogEvent objects and
 * passes them to consume, dropping any below its verbosity. A companion holds one shared instance,
 * which starts as a console consumer at INFO; setInstance replaces it, and the helper functions
 * read it.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.visa.logger.EventConsumer
import com.visa.logger.LogEvent
import com.visa.logger.LogLevel

/**
 * Base class for log event consumers that drops events below the configured verbosity.
 */
abstract class LoggerBase(private val verbosity: LogLevel) : EventConsumer {

    open fun getVerbosity(): LogLevel {
        return verbosity
    }

    fun log(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        // Levels that compare below getVerbosity() return before any property map or event is
        // built; because getVerbosity is open, a subclass can change the threshold.
        if (level < getVerbosity()) return
        // A throwable adds its stack trace and its message (an empty string when that is null) as
        // properties; without one the map is empty.
        val props = if (throwable != null) {
            mapOf(
                "stacktrace" to throwable.stackTraceToString(),
                "exceptionMessage" to throwable.message.orEmpty()
            )
        } else {
            mapOf()
        }
        consume(LogEvent(tag = tag, message = message, logLevel = level, properties = props))
    }

    fun trace(tag: String, message: String){
        log(tag, message, null, LogLevel.TRACE)
    }

    fun debug(tag: String, message: String){
        log(tag, message, null, LogLevel.DEBUG)
    }

    fun warn(tag: String, message: String, throwable: Throwable?) {
        log(tag, message, throwable, LogLevel.WARN)
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        log(tag, message, throwable, LogLevel.ERROR)
    }

    companion object {
        private var instance: LoggerBase = ConsoleLogConsumer(LogLevel.INFO)

        fun getInstance(): LoggerBase? {
            return instance
        }

        /** Registers the app's logger in place of the console default. */
        fun setInstance(logger: LoggerBase) {
            instance = logger
        }
    }
}
