/*
 * Accumulates print text, font, alignment and barcode commands; build yields them as one String.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkPrinterFormatter {

  fun addContent(text: String)
  fun addLineSeparator()
  fun addSmallFont()
  fun addNormalFont()
  fun addBigFont()
  fun addInvert()
  fun addLeftAlign()
  fun addCenterAlign()
  fun addRightAlign()
  fun addBarcode(type: Int, blockSize: Int, content: String)
  fun build(): String
  fun clear()

}
