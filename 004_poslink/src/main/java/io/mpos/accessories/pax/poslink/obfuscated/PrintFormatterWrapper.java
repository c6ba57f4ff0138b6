/*
 * Exposes POSLink's PrintDataFormatter through the app's formatter interface, one call per method.
 * All state lives in the single formatter created at construction. Calls on one wrapper build up
 * one print document until clear is called.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.peripheries.POSLinkPrinter;

import io.mpos.accessories.pax.poslink.api.PosLinkPrinterFormatter;

public final class PrintFormatterWrapper implements PosLinkPrinterFormatter {
    /**
     * Owned by this wrapper, so two wrappers build independent documents.
     */
    public final POSLinkPrinter.PrintDataFormatter dataFormatter;

    public PrintFormatterWrapper() {
        super();
        this.dataFormatter = new POSLinkPrinter.PrintDataFormatter();
    }

    @Override
    public final void addContent(final String text) {
        this.dataFormatter.addContent(text);
    }

    @Override
    public final void addLineSeparator() {
        this.dataFormatter.addLineSeparator();
    }

    @Override
    public final void addSmallFont() {
        this.dataFormatter.addSmallFont();
    }

    @Override
    public final void addNormalFont() {
        this.dataFormatter.addNormalFont();
    }

    @Override
    public final void addBigFont() {
        this.dataFormatter.addBigFont();
    }

    @Override
    public final void addInvert() {
        this.dataFormatter.addInvert();
    }

    @Override
    public final void addLeftAlign() {
        this.dataFormatter.addLeftAlign();
    }

    @Override
    public final void addCenterAlign() {
        this.dataFormatter.addCenterAlign();
    }

    @Override
    public final void addRightAlign() {
        this.dataFormatter.addRightAlign();
    }

    @Override
    public final void addBarcode(final int type, final int blockSize, final String content) {
        // Type, block size and content pass through unchanged, with no checks here.
        this.dataFormatter.addBarcode(type, blockSize, content);
    }

    @Override
    public final String build() {
        // Returns the accumulated document as a string, which can be passed to the string print
        // method.
        return this.dataFormatter.build();
    }

    @Override
    public final void clear() {
        // Resets the formatter so that the same wrapper can start a new document.
        this.dataFormatter.clear();
    }
}
