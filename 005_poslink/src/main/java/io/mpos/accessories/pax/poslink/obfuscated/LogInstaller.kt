/*
 * Routes the POSLink library's log output into the mPOS logging functions with card numbers
 * masked. configureLogging sets up the library's file logging and, in debug mode only, installs
 * LogAdapter. The adapter first calls the library's own handler, then forwards each message tagged
 * with the calling file, line and method. Masking replaces 13 to 19 digit, Luhn-valid stretches
 * that begin with a listed digit.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import com.pax.poslink.LogSetting
import com.pax.poslink.util.LogStaticWrapper

/**
 * Internal object responsible for translating POSLink emitted [LogImpl] into the mPOS logging system calls.
 */
internal object LogInstaller {

    /**
     * These are the leading digits a masked stretch may start with; a position holding any other
     * digit never starts a mask.
     */
    private val sensitiveDigits = mutableSetOf('2', '3', '4', '5', '6')

    class LogAdapter : LogStaticWrapper.LogImpl() {

        class Installer {

            @Suppress("TooGenericExceptionCaught")
            fun install() {
                // A failure to register is logged rather than thrown, so configureLogging still
                // completes.
                try {
                    LogStaticWrapper.setLogImpl(LogAdapter())
                } catch (e: Exception) {
                    logError("PaxUtils", "Failed to attach our logging system.", e)
                }
            }
        }

        companion object {
            val installer = Installer()
        }

        private fun callerTag(): String {
            val trace = Throwable().stackTrace
            // getStacktraceCnt is raised by one below, and one more is added here, so the frame
            // read lies past this adapter's own frames.
            val caller = trace[getStacktraceCnt() + 1]
            return "POSLink:${caller.fileName}[${caller.lineNumber}](${caller.methodName})"
        }

        override fun v(msg: String) {
            super.v(msg)
            logTrace(callerTag(), maskCardNumbers(msg))
        }

        override fun e(msg: String) {
            super.e(msg)
            logError(callerTag(), maskCardNumbers(msg))
        }

        override fun d(msg: String) {
            super.d(msg)
            logDebug(callerTag(), maskCardNumbers(msg))
        }

        override fun exceptionLog(throwable: Throwable?) {
            super.exceptionLog(throwable)
            logError(callerTag(), "EXCEPTION", Exception(throwable))
        }

        override fun debugExceptionPrint(throwable: Throwable?) {
            super.debugExceptionPrint(throwable)
            logError(callerTag(), "DEBUG EXCEPTION", Exception(throwable))
        }

        override fun getStacktraceCnt() = super.getStacktraceCnt() + 1
    }

    /**
     * In debug mode, logs go to the app's files directory at DEBUG level and the adapter is
     * installed. Otherwise library log mode is off, and the output path is set only when filesDir
     * is non-null.
     */
    fun configureLogging(context: Context, debugMode: Boolean) {
        if (debugMode) {
            LogSetting.setOutputPath(context.filesDir.absolutePath)
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG)
            LogSetting.setLogDays("10")
            LogSetting.setLogMode(true)
            LogAdapter.installer.install()
        } else {
            LogSetting.setLogMode(false)
            context.filesDir?.let { LogSetting.setOutputPath(it.absolutePath) }
        }
    }

    /**
     * Replaces digit runs that satisfy ALL of:
     *  - start with one of [sensitiveDigits], and
     *  - length is between 13 and 19 inclusive, and
     *  - pass Luhn checksum
     */
    private fun maskLuhnRuns(cs: CharArray, start: Int, end: Int, maskChar: Char) {
        val minLen = 12 + 1 //Card needs to have at least 13 digits
        val maxLen = 19
        var i = start
        while (i <= end - minLen) {
            if (cs[i] in sensitiveDigits) {
                // Tries the longest stretch first, at most 19 and no longer than the rest of the
                // run, shrinking down to 13; the first Luhn-valid length is masked.
                var len = minOf(maxLen, end - i)
                while (len >= minLen) {
                    if (isLuhnValid(cs, i, len)) {
                        cs.fill(maskChar, i, i + len)
                        // Jumps past the masked digits so none is masked twice. A start with no
                        // match moves on by one digit, so a match may begin inside a run.
                        i += len - 1
                        break
                    }
                    len--
                }
            }
            i++
        }
    }

    private fun isLuhnValid(cs: CharArray, start: Int, len: Int): Boolean {
        return luhnChecksum(cs, start, len) == 0
    }

    private fun luhnChecksum(cs: CharArray, start: Int, len: Int): Int {
        var sum = 0
        for (k in 0 until len) {
            var d = cs[start + len - 1 - k] - '0'
            if (k and 1 == 1) { // double every second digit from the right
                d *= 2
            }
            // A doubled digit above 9 has 9 subtracted, e.g. 8 becomes 16, then 7.
            if (d > 9) d -= 9
            sum += d
        }
        return sum % 10
    }

    @JvmStatic
    fun maskCardNumbers(
        input: String,
        maskChar: Char = '#'
    ): String {
        val cs = input.toCharArray()
        var runStart = -1

        fun finalizeRun(end: Int) {
            if (runStart != -1) {
                maskLuhnRuns(cs, runStart, end, maskChar)
                runStart = -1
            }
        }

        // Each digit run goes to maskLuhnRuns with an exclusive end at the next non-digit. For
        // example, in "card 4111111111111111 ok" the 16-digit run starts with 4 and is Luhn-valid
        // (sum 30), so it becomes sixteen '#'.
        for (i in cs.indices) {
            if (cs[i].isDigit()) {
                if (runStart == -1) runStart = i
            } else finalizeRun(i)
        }
        // Flushes a digit run that reaches the end of the input.
        finalizeRun(input.length)
        return String(cs)
    }
}
