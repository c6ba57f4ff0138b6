/*
 * Starts PIN entry through the PAX GetPINBlock singleton, in the same way AuthorizeCardProxy does
 * for AuthorizeCard. The library's keypad events (character added, PIN cleared, pad touched) are
 * forwarded to the caller's PaxPinEntryCallback, and a failure is forwarded to onFailure as result
 * code and text.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.GetPINBlock
import io.mpos.accessories.pax.poslink.obfuscated.PinEntryFailureCallback
import io.mpos.accessories.pax.poslink.obfuscated.PaymentStage

/**
 * [PaxPinEntryProxy] implementation for Pax [GetPINBlock] class. Calling handleInputPinStart forwards
 * call to static [GetPINBlock] class and supplies callback for onAddedPinCharacter function.
 */
class GetPINBlockProxy : PaxPinEntryProxy {

    override fun handleInputPinStart(pinEntryCallback: PaxPinEntryCallback, onFailure: (String, String) -> Unit) {
        // A new anonymous callback is built on each call, so events of one PIN session go only to
        // the pinEntryCallback of that call.
        GetPINBlock.getInstance().handleInputPinStart(object : GetPINBlock.EnterPinCallBackExpand() {
            override fun onAddedPinCharacter() {
                pinEntryCallback.onAddedPinCharacter()
            }

            override fun onClearPin() {
                pinEntryCallback.onClearPin()
            }

            override fun onTouchPINPad() {
                pinEntryCallback.onTouchPINPad()
            }
        }, object : PinEntryFailureCallback(PaymentStage.EnterPin) {
            override fun onFail(resultCode: String, resultTxt: String) {
                onFailure(resultCode, resultTxt)
            }
        })
    }
}
