/*
 * Logs at trace level how each payment stage ends, either success or failure with its code and
 * message, tagged with the stage given at construction. A null stage prints as null.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.FullIntegrationBase

open class StageCallbackAdapter(private val stage: PaymentStage?) :
    FullIntegrationBase.CurrentStepCallback {

    override fun onSuccess() {
        logTrace(
            TAG, "Success:" +
                    stage
        )
    }

    override fun onFail(code: String?, message: String?) {
        logTrace(
            TAG, "FAIL:" + stage +
                    "(" + code + "," + message + ")"
        )
    }

    companion object {
        private const val TAG = "SuccessAdapter"
    }
}
