// Stand-in (replacement) for the app logging library's sink interface.
package com.visa.logger

interface EventConsumer {
    fun consume(event: LogEvent)
}
