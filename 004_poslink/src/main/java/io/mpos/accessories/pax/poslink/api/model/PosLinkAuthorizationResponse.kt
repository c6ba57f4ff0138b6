package io.mpos.accessories.pax.poslink.api.model

/**
 * Represents the authorization response from the payment backend, to be sent to complete the authorization.
 */
data class PosLinkAuthorizationResponse(
    /**
     * Authorization response code
     */
    val responseCode: String?,

    /**
     * Issuer authentication data
     */
    val issuerAuthenticationData: String?,

    /**
     * Issuer script 1
     */
    val issuerScript1: String?,

    /**
     * Issuer script 2
     */
    val issuerScript2: String?
)
