// Stand-in (replacement) for the app logging library's event and its stacktrace helper.
package com.visa.logger

/** One log line; the tag it is built with is read back as its source. */
class LogEvent(
    timestamp: Long = System.currentTimeMillis(),
    val message: String,
    tag: String,
    val logLevel: LogLevel,
    val properties: Map<String, String> = emptyMap(),
) {
    val source: String = tag
}

/** The stack trace a logger attached to the event under "stacktrace", or null when none. */
fun stacktrace(event: LogEvent): String? = event.properties["stacktrace"]
