/*
 * Builds text print content by forwarding every call to one library PrintDataFormatter per
 * instance. Content accumulates in that formatter until clear is called. build returns a String,
 * the type that PaxPosLinkPrinter's text print method accepts.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.peripheries.POSLinkPrinter

import io.mpos.accessories.pax.poslink.api.PosLinkPrinterFormatter

class PosLinkPrintFormatter : PosLinkPrinterFormatter {

    private val formatter = POSLinkPrinter.PrintDataFormatter()

    override fun addContent(text: String) {
        formatter.addContent(text)
    }

    override fun addLineSeparator() {
        formatter.addLineSeparator()
    }

    override fun addSmallFont() {
        formatter.addSmallFont()
    }

    override fun addNormalFont() {
        formatter.addNormalFont()
    }

    override fun addBigFont() {
        formatter.addBigFont()
    }

    override fun addInvert() {
        formatter.addInvert()
    }

    override fun addLeftAlign() {
        formatter.addLeftAlign()
    }

    override fun addCenterAlign() {
        formatter.addCenterAlign()
    }

    override fun addRightAlign() {
        formatter.addRightAlign()
    }

    /**
     * All three arguments pass through unchanged, and the library defines which barcode and style
     * values it accepts.
     */
    override fun addBarcode(barcode: Int, barCodeStyle: Int, content: String) {
        formatter.addBarcode(barcode, barCodeStyle, content)
    }

    /**
     * Builds from everything the formatter holds, so reusing an instance for new content needs
     * clear first.
     */
    override fun build(): String = formatter.build()

    override fun clear() {
        formatter.clear()
    }
}
