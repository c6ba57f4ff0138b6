/*
 * Adapts the app's printer interface to a POSLinkPrinter obtained once for the given context.
 * Print calls pass the listener's PAX-side listener and wrap isSync in a one-element boolean array
 * for POSLink's trailing parameter. Gray level and print width are passed straight through.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.poslink.peripheries.POSLinkPrinter;

import io.mpos.accessories.pax.poslink.api.PosLinkPrintListener;
import io.mpos.accessories.pax.poslink.api.PosLinkPrinter;

public final class PosLinkPrinterImpl implements PosLinkPrinter {
    public final POSLinkPrinter printer;

    public PosLinkPrinterImpl(final Context context) {
        this.printer = POSLinkPrinter.getInstance(context);
    }

    @Override
    public final void print(final Bitmap bitmap, final PosLinkPrintListener posLinkPrintListener, final boolean isSync) {
        this.printer.print(bitmap, posLinkPrintListener.getPaxListener$mpos_android_accessories_pax_poslink(), new boolean[] { isSync });
    }

    @Override
    public final void print(final String content, final PosLinkPrintListener posLinkPrintListener, final boolean isSync) {
        // Takes already formatted text, such as the string built by PrintFormatterWrapper.
        this.printer.print(content, posLinkPrintListener.getPaxListener$mpos_android_accessories_pax_poslink(), new boolean[] { isSync });
    }

    @Override
    public final void setGray(final int gray) {
        this.printer.setGray(gray);
    }

    @Override
    public final void setPrintWidth(final int width) {
        this.printer.setPrintWidth(width);
    }

    @Override
    public final boolean recommendedWidthAvailableForModel(final String modelName) {
        // Only checks that the model name is a key in POSLink's recommended-width map; the width
        // itself is not returned.
        return POSLinkPrinter.RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.containsKey(modelName);
    }
}
