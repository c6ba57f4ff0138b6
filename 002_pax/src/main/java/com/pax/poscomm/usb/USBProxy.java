package com.pax.poscomm.usb;

import android.support.annotation.Keep;

import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.config.CommCfg;

/**
 * Proxy of the USB type (created by name by ProxyUtils.getProxy).
 */
@Keep
public class USBProxy extends BaseProxy {

    public USBProxy(CommCfg commCfg) {
        super(commCfg);
    }
}
