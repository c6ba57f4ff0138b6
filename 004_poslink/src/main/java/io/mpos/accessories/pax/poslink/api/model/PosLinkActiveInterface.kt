package io.mpos.accessories.pax.poslink.api.model

/**
 * Interface that should be used for the ongoing card operation.
 */
enum class PosLinkActiveInterface {
    /**
     * Selects the card interface used for the current operation.
     */
    MAGSTRIPE,
    ICC,
    NFC
}
