/*
 * Prints each event as its level in brackets, then source and message, plus a stack trace line
 * when LogEventKt.stacktrace returns one. The case number from LogLevelSwitchMap sends ERROR
 * events to System.err and all other levels to System.out.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.visa.logger.LogEvent;
import com.visa.logger.LogEventKt;
import com.visa.logger.LogLevel;

import org.jetbrains.annotations.NotNull;

public final class DefaultLogConsumer extends BaseLogConsumer {
    public DefaultLogConsumer(@org.jetbrains.annotations.NotNull com.visa.logger.LogLevel logLevel) {
        super(logLevel);
    }

    public void consume(@NotNull LogEvent event) {
        String line;
        String stacktrace;
        // Errors go to stderr, everything else to stdout
        switch (LogLevelSwitchMap.$SwitchMap$com$visa$logger$LogLevel[event.getLogLevel().ordinal()]) {
            case 1:
                line = "[" + event.getLogLevel() + "] " + event.getSource() + ": " + event.getMessage();
                System.err.println(line);
                // When the stack trace is null, only the single summary line is printed.
                stacktrace = LogEventKt.stacktrace(event);
                if (stacktrace != null) {
                    System.err.println(stacktrace);
                }
                break;
            default:
                line = "[" + event.getLogLevel() + "] " + event.getSource() + ": " + event.getMessage();
                System.out.println(line);
                stacktrace = LogEventKt.stacktrace(event);
                if (stacktrace != null) {
                    System.out.println(stacktrace);
                }
        }
    }
}
