package io.mpos.accessories.pax.poslink.api

import android.graphics.Bitmap

interface PosLinkPrinter {

  /**
   * With isSync set to true the print is requested to run synchronously; the result is always
   * delivered through the listener.
   */
  fun print(bitmap: Bitmap, posLinkPrintListener: PosLinkPrintListener, isSync: Boolean)

  fun print(string: String, posLinkPrintListener: PosLinkPrintListener, isSync: Boolean)

  /**
   * Whether the recommended print width can be used for the given model.
   */
  fun recommendedWidthAvailableForModel(model: String): Boolean

  fun setGray(level: Int)

  fun setPrintWidth(widthLevel: Int)

  companion object {
    const val defaultGrayLevel = 4
    // Print width value recommended for the A920 model.
    const val recommendedWidthForA920 = 404
  }

}
