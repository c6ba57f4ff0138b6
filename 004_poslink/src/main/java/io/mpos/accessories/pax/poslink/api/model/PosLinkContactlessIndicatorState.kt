package io.mpos.accessories.pax.poslink.api.model

/**
 * Mirrors the reader's L2 LED states one to one; no codes are stored, so any mapping relies on
 * these names or their order.
 */
enum class PosLinkContactlessIndicatorState {

    /**
     * refers to L2_PARAM_LED_STATE_DISABLE Indicator of the contactless reader is disabled
     */
    DISABLED,

    /**
     * refers to L2_PARAM_LED_STATE_OFF Indicator of the contactless reader is off, e.g. if the SDK is not initialized.
     */
    OFF,

    /**
     * refers to L2_PARAM_LED_STATE_IDLE Indicator of the contactless reader is idle
     */
    IDLE,

    /**
     * refers to L2_PARAM_LED_STATE_WAIT_CARD Indicator of the contactless reader is awaiting card
     */
    WAITING_FOR_CARD,

    /**
     * refers to L2_PARAM_LED_STATE_COMPLETE Indicator of the contactless reader signals the transaction completed successfully
     */
    COMPLETED,

    /**
     * refers to L2_PARAM_LED_STATE_ERROR Indicator of the contactless reader signals an error
     */
    ERROR
}
