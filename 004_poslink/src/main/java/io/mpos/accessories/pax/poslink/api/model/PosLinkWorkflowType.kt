package io.mpos.accessories.pax.poslink.api.model

/**
 * An enumeration of the workflow types a PosLink transaction can be run with.
 */
enum class PosLinkWorkflowType {
    /**
     * Only MOTO and GIFT_CARD are accepted by PosLinkMotoInteractionImpl.start; other values
     * throw.
     */
    UNKNOWN,
    POS,
    MOTO,
    EBT,
    ALTERNATIVE_PAYMENT_METHOD,
    GIFT_CARD
}
