/*
 * Static helpers that forward log calls to the shared BaseLogConsumer.DEFAULT_CONSUMER, each doing
 * nothing when no consumer is installed.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.visa.logger.LogLevel;

import kotlin.Unit;

public abstract class AppLogger {
    /**
     * Sends at TRACE without comparing against minLevel, unlike logDebug.
     */
    public static final void logTrace(String tag, String message) {
        BaseLogConsumer defaultConsumer = BaseLogConsumer.DEFAULT_CONSUMER;
        if (defaultConsumer != null) {
            defaultConsumer.log(tag, message, null, LogLevel.TRACE);
        }
    }

    public static final void log(String tag, String message) {
        logTrace(tag, message);
    }

    public static final void logDebug(Object source, String message) {
        BaseLogConsumer defaultConsumer = BaseLogConsumer.DEFAULT_CONSUMER;
        // Only log when the consumer's minimum level lets DEBUG through
        if (defaultConsumer != null && defaultConsumer.minLevel.compareTo(LogLevel.DEBUG) <= 0) {
            // The tag is the simple class name of source, so source must not be null.
            defaultConsumer.log(source.getClass().getSimpleName(), message, null, LogLevel.DEBUG);
        }
    }

    /**
     * Returns Unit.INSTANCE when a consumer took the message and null when none was installed, so
     * callers can tell the two apart.
     */
    public static final Unit logError(String tag, String message, Exception exception) {
        Unit unit;
        BaseLogConsumer defaultConsumer = BaseLogConsumer.DEFAULT_CONSUMER;
        if (defaultConsumer != null) {
            defaultConsumer.log(tag, message, exception, LogLevel.ERROR);
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        return unit;
    }
}
