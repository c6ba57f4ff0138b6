/*
 * Config update outcome: success, a library code and text, or an undeletable file's name.
 */
package io.mpos.accessories.pax.poslink.api

sealed class PosLingConfigUpdateResponse {
    object Success : PosLingConfigUpdateResponse()
    data class Failure(val resultCode: String, val resultTxt: String) : PosLingConfigUpdateResponse()
    data class FileDeletionFailure(val filename: String) : PosLingConfigUpdateResponse()
}
