/*
 * Lets apps receive print results without handling the SDK type. Subclasses implement the two
 * callbacks, and paxListener, built once per instance, is the SDK-facing PrintListener that
 * forwards to them.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.peripheries.POSLinkPrinter.PrintListener
import com.pax.poslink.peripheries.ProcessResult
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors

abstract class PosLinkPrintListener {

  abstract fun onPrintSuccess()

  abstract fun onPrintError(error: PosLinkErrors.PosLinkError)

  internal val paxListener: PrintListener = object : PrintListener {
    override fun onSuccess() {
      this@PosLinkPrintListener.onPrintSuccess()
    }

    // The SDK result code and message are turned into a PosLinkError through PosLinkErrors.lookup.
    override fun onError(processResult: ProcessResult) {
      this@PosLinkPrintListener.onPrintError(
        PosLinkErrors.lookup(
          processResult.code,
          processResult.message
        )
      )
    }
  }


}
