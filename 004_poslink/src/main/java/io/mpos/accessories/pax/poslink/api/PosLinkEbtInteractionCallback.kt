/*
 * EBT stage prompts; unlike the MOTO set, there is no zip or CVV prompt.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkEbtInteractionCallback {
    fun onInputAccountStart()
    fun onEnterExpiryDate()
    fun onSelectEMVApp(apps: List<String>)
    fun onProcessing(code: String?, msg: String?)
    fun onWarnRemoveCard()
}
