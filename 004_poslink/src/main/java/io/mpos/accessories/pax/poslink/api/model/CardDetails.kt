package io.mpos.accessories.pax.poslink.api.model

/**
 * Represents card details of the card used for transaction.
 */
data class CardDetails(
    /**
     * Cardholder
     */
    val cardholder: String?,

    /**
     * Expiry
     */
    val expiry: String?,

    /**
     * Masked PAN
     */
    val maskedPAN: String?,

    /**
     * Service code
     */
    val serviceCode: String?
)
