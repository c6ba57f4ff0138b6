package io.mpos.accessories.pax.poslink.api.model

/**
 * Represents details of the transaction sent by the payment terminal to be processed and authorized by payment backend.
 */
data class EmvDetails(
    /**
     * Emv data
     */
    val emvData: String?,

    /**
     * Authorization result
     */
    val authorizationResult: String?,

    /**
     * Encrypted sensitive TLV data
     */
    val encryptedSensitiveTLVData: String?,

    /**
     * Key serial number (KSN)
     */
    val ksn: String?,

    /**
     * Online PIN flag
     */
    val onlinePINFlag: String?,

    /**
     * Track 1
     */
    val track1: String? = null,

    /**
     * Track 2
     */
    val track2: String? = null
)
