/*
 * Turns a tag, message, optional throwable and level into a LogEvent and passes it to the
 * subclass's consume method. Calls whose level compares below minLevel are dropped. A throwable
 * adds its full stack trace and its message as extra properties; without one the property map is
 * empty. DEFAULT_CONSUMER is a shared instance whose minimum level is INFO.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.visa.logger.EventConsumer;
import com.visa.logger.LogEvent;
import com.visa.logger.LogLevel;

import java.util.Map;

import kotlin.ExceptionsKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class BaseLogConsumer implements EventConsumer {
    public static final DefaultLogConsumer DEFAULT_CONSUMER = new DefaultLogConsumer(LogLevel.INFO);
    public final LogLevel minLevel;

    public BaseLogConsumer(LogLevel minLevel) {
        this.minLevel = minLevel;
    }

    public final void log(String tag, String message, Throwable throwable, LogLevel level) {
        // Any level that compares below minLevel returns here, before a property map or event is
        // built, so filtered calls cost only the comparison.
        if (level.compareTo(this.minLevel) < 0) {
            return;
        }
        Map additionalProperties;
        if (throwable != null) {
            // The stack trace is rendered as one string with Kotlin's stackTraceToString, so the
            // whole cause chain travels as a single property value.
            Pair stackTrace = TuplesKt.to("stacktrace", ExceptionsKt.stackTraceToString(throwable));
            // Holds the exception's message text, or "" when it has none.
            Pair exceptionMessage = TuplesKt.to("exceptionMessage", throwable.getMessage() != null ? throwable.getMessage() : "");
            additionalProperties = MapsKt.mapOf(new Pair[]{stackTrace, exceptionMessage});
        } else {
            additionalProperties = MapsKt.emptyMap();
        }
        // The timestamp is taken when log is called, in epoch milliseconds, not when consume
        // handles the event.
        LogEvent event = new LogEvent(System.currentTimeMillis(), message, tag, level, additionalProperties);
        consume(event);
    }
}
