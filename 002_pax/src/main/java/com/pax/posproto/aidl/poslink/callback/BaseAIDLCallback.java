package com.pax.posproto.aidl.poslink.callback;

/**
 * Common supertype of the callbacks through which a step handler tells its caller that the
 * payment app has opened a state (InputAccountCallback, GetPINBlockCallback).
 */
public interface BaseAIDLCallback {
}
