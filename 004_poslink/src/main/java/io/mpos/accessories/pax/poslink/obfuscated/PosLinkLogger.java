/*
 * Routes POSLink's internal logging into the app's logger. Each override first lets the base class
 * log as usual, then forwards with a tag naming the calling frame. Text messages are Luhn-masked
 * before forwarding. Throwables are wrapped in a new Exception and logged as errors.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.util.LogStaticWrapper;
import com.visa.logger.LogLevel;

public final class PosLinkLogger extends LogStaticWrapper.LogImpl {
    @Override
    public final void v(final String message) {
        super.v(message);
        AppLogger.log(buildCallerTag(), LuhnMasker.maskLuhnNumbers(message));
    }

    @Override
    public final void e(final String message) {
        super.e(message);
        AppLogger.logError(buildCallerTag(), LuhnMasker.maskLuhnNumbers(message), null);
    }

    @Override
    public final void d(final String message) {
        super.d(message);
        final String callerTag = this.buildCallerTag();
        final String maskedMessage = LuhnMasker.maskLuhnNumbers(message);
        final BaseLogConsumer consumer = BaseLogConsumer.DEFAULT_CONSUMER;
        if (consumer != null) {
            // Debug messages go only to the default consumer; if it is null they are dropped here
            // after the base class logs them.
            consumer.log(callerTag, maskedMessage, null, LogLevel.DEBUG);
        }
    }

    @Override
    public final void exceptionLog(final Throwable throwable) {
        super.exceptionLog(throwable);
        final String callerTag = this.buildCallerTag();
        final Exception ex = new Exception(throwable);
        AppLogger.logError(callerTag, "EXCEPTION", ex);
    }

    @Override
    public final void debugExceptionPrint(final Throwable throwable) {
        super.debugExceptionPrint(throwable);
        final String callerTag = this.buildCallerTag();
        final Exception ex = new Exception(throwable);
        AppLogger.logError(callerTag, "DEBUG EXCEPTION", ex);
    }

    @Override
    public final int getStacktraceCnt() {
        // Reports one more frame than the base class does.
        return super.getStacktraceCnt() + 1;
    }

    // Describes the frame that called into the POSLink logger as "POSLink:file[line](method)"
    public final String buildCallerTag() {
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Frame 0 is this method and frame 1 is the overriding log method, so +2 skips both. For
        // example, with a base count of 3, frame 5 is used. A stack shorter than the index throws
        // ArrayIndexOutOfBoundsException.
        final int index = super.getStacktraceCnt() + 2;
        final StackTraceElement stackTraceElement = stackTrace[index];
        final String fileName = stackTraceElement.getFileName();
        final int lineNumber = stackTraceElement.getLineNumber();
        // Produces a tag such as "POSLink:Foo.java[42](send)"; if the frame has no file name,
        // "null" is printed instead.
        return "POSLink:" + fileName + "[" + lineNumber + "](" + stackTraceElement.getMethodName() + ")";
    }
}
