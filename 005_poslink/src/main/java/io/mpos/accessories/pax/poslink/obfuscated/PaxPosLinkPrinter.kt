/*
 * Adapts the POSLink printer to the PosLinkPrinter interface. The printer is obtained once from
 * the Context at construction, and each print call passes the listener's paxListener and wraps
 * isSync in a one-element boolean array.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import android.graphics.Bitmap

import com.pax.poslink.peripheries.POSLinkPrinter

import io.mpos.accessories.pax.poslink.api.PosLinkPrintListener
import io.mpos.accessories.pax.poslink.api.PosLinkPrinter

class PaxPosLinkPrinter(context: Context) : PosLinkPrinter {

    private val printer = POSLinkPrinter.getInstance(context)

    override fun print(bitmap: Bitmap, posLinkPrintListener: PosLinkPrintListener, isSync: Boolean) {
        printer.print(bitmap, posLinkPrintListener.paxListener, booleanArrayOf(isSync))
    }

    override fun print(string: String, posLinkPrintListener: PosLinkPrintListener, isSync: Boolean) {
        printer.print(string, posLinkPrintListener.paxListener, booleanArrayOf(isSync))
    }

    override fun setGray(gray: Int) {
        printer.setGray(gray)
    }

    override fun setPrintWidth(printWidth: Int) {
        printer.setPrintWidth(printWidth)
    }

    /**
     * True only when the library's recommended-width map has an entry keyed by this model string;
     * no width value is read here.
     */
    override fun recommendedWidthAvailableForModel(model: String) = POSLinkPrinter.RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.containsKey(model)
}
