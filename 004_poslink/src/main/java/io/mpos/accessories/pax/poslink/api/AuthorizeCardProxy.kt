/*
 * Starts PIN entry through the PAX AuthorizeCard singleton and adapts it to PaxPinEntryProxy. Each
 * keypad event from the library (character added, PIN cleared, pad touched) is relayed to the
 * caller's PaxPinEntryCallback, and a failure reaches onFailure as result code and text.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.AuthorizeCard
import io.mpos.accessories.pax.poslink.obfuscated.PinEntryFailureCallback
import io.mpos.accessories.pax.poslink.obfuscated.PaymentStage

/**
 * [PaxPinEntryProxy] implementation for Pax [AuthorizeCard] class. Calling handleInputPinStart forwards
 * call to static [AuthorizeCard] class and supplies callback for onAddedPinCharacter function.
 */
class AuthorizeCardProxy : PaxPinEntryProxy {

    override fun handleInputPinStart(pinEntryCallback: PaxPinEntryCallback, onFailure: (String, String) -> Unit) {
        // Every call hands the library a fresh anonymous callback, so each PIN session reports to
        // the pinEntryCallback passed for that call only.
        AuthorizeCard.getInstance().handleInputPinStart(object : AuthorizeCard.EnterPinCallBackExpand() {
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
