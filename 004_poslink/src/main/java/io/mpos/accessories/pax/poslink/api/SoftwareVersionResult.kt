package io.mpos.accessories.pax.poslink.api

/**
 * Either both versions, each of which may be null, or the PosLink result code and text.
 */
sealed class SoftwareVersionResult {
    /**
     * Represents the result of version collection.
     *
     * @property osVersion Operating system version. (nullable)
     * @property broadPosVersion BroadPOS version. (nullable)
     */
    data class Success(val osVersion: String?, val broadPosVersion: String?) : SoftwareVersionResult()

    /**
     * Represents a failure when collecting versions.
     *
     * @param resultCode Result code returned by POSLink
     * @param resultTxt The result text returned by POSLink
     */
    data class Failure(val resultCode: String, val resultTxt: String) : SoftwareVersionResult()
}
