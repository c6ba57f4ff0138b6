package io.mpos.accessories.pax.poslink.obfuscated

import com.visa.logger.LogEvent
import com.visa.logger.LogLevel
import com.visa.logger.stacktrace

/**
 * Log sink that writes to the process console; the level passed in is handed to LoggerBase
 * unchanged.
 */
internal class ConsoleLogConsumer(level: LogLevel) : LoggerBase(level) {

    /**
     * Prints errors to stderr and all other events to stdout, each followed by its stack trace if there is one.
     */
    override fun consume(event: LogEvent) {
        // Only ERROR goes to stderr, so WARN and lower stay on stdout and interleave with normal
        // output.
        if (event.logLevel == LogLevel.ERROR) {
            System.err.println("[" + event.logLevel + "] " + event.source + ": " + event.message)
            val stackTrace = stacktrace(event)
            if (stackTrace != null) {
                System.err.println(stackTrace)
            }
        } else {
            println("[" + event.logLevel + "] " + event.source + ": " + event.message)
            val stackTrace = stacktrace(event)
            if (stackTrace != null) {
                println(stackTrace)
            }
        }
    }
}
