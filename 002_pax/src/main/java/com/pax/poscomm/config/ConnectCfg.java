package com.pax.poscomm.config;

import android.support.annotation.Keep;

/**
 * Base of the per-type connection settings (NETCfg, USBCfg, CUSTOMCfg), created by name through
 * ProxyUtils.getConnectCfg. It holds no field itself: two configs of the same class are equal, and
 * subclasses add their own fields to equals.
 */
@Keep
public class ConnectCfg {

    public ConnectCfg() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
