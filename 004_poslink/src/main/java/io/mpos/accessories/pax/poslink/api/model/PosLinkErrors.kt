package io.mpos.accessories.pax.poslink.api.model

import io.mpos.accessories.pax.poslink.obfuscated.logWarn

/**
 * The result codes the terminal side answers with, and their lookup.
 */
object PosLinkErrors {

    enum class PosLinkError(val code: String) {
        OK("000000"),
        ABORTED("000100"),
        TIMEOUT("000101"),
        NOT_SUPPORTED("000102"),
        FILE_NOT_FOUND("000200"),
        STORAGE_FULL("000201"),
        OUT_OF_PAPER("000300"),
        UNKNOWN(""),
    }

    /**
     * The error a result code stands for; a code the terminal side does not define gives UNKNOWN,
     * and is logged with its message.
     */
    fun lookup(code: String?, message: String?): PosLinkError {
        val error = PosLinkError.entries.firstOrNull { it.code == code }
        if (error == null) {
            logWarn("PosLinkErrors", "Unknown result code $code: $message")
        }
        return error ?: PosLinkError.UNKNOWN
    }
}
