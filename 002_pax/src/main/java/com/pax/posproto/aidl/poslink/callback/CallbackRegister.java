package com.pax.posproto.aidl.poslink.callback;

import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;

/**
 * Holds the provider from which the step handlers fetch their caller's callbacks. Until a provider
 * is set, the default one hands out none, so the states still open and run but tell no caller.
 */
public final class CallbackRegister {

    /**
     * Hands out the callbacks of the session the caller started.
     */
    public interface Provider {
        InputAccountCallback getInputAccountCallback();

        GetPINBlockCallback getPINBlockCallback();
    }

    private static final Provider NONE = new Provider() {
        @Override
        public InputAccountCallback getInputAccountCallback() {
            return null;
        }

        @Override
        public GetPINBlockCallback getPINBlockCallback() {
            return null;
        }
    };

    private static volatile Provider provider = NONE;

    private CallbackRegister() {
    }

    /**
     * @param newProvider the provider to use from now on; null restores the one that hands out none
     */
    public static void setProvider(Provider newProvider) {
        provider = newProvider == null ? NONE : newProvider;
    }

    public static Provider getProvider() {
        return provider;
    }
}
