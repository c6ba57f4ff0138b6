package com.pax.posproto.aidl.poslink.callback.getpinblock;

/**
 * An EnterPinCallBack that is also told when the PIN pad is touched (RNIB_TOUCH).
 */
public interface EnterPinCallBackExpand extends EnterPinCallBack {
    void onTouchPINPad();
}
