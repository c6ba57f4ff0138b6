package com.pax.posproto.aidl.poslink.callback.inputaccount;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;

import java.util.List;

/**
 * Told when the payment app opens an account-entry state; the caller answers through the matching
 * InputAccountHandler method.
 */
public interface InputAccountCallback extends BaseAIDLCallback {
    void onInputAccountStart();

    void onEnterExpiryDate();

    void onEnterZip();

    void onEnterCVV();

    void onSelectEMVApp(List<String> emvApps);

    void onProcessing(String code, String msg);

    void onWarnRemoveCard();
}
