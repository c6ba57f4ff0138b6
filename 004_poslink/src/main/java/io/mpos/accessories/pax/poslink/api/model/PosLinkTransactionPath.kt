package io.mpos.accessories.pax.poslink.api.model

/**
 * The contactless transaction path the terminal side reports with a contactless read: "0" for an
 * EMV (chip-like) path, "1" for a magnetic-stripe-data (MSD) path.
 */
object PosLinkTransactionPath {

    private const val MSD = "1"

    fun isMsd(code: String?): Boolean = code == MSD
}
