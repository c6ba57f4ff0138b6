/*
 * Maps each barcode type to its integer code, exposed as paxValue.
 */
package io.mpos.accessories.pax.poslink.api.model

enum class PosLinkBarcodeType(val paxValue: Int) {
    CODE39(1),
    CODE128(2),
    EAN13(3),
    EAN128(4),
    PDF417(5),
    QRCODE(7)
}
