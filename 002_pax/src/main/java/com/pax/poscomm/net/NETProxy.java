package com.pax.poscomm.net;

import android.support.annotation.Keep;

import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.config.CommCfg;

/**
 * Proxy of the network types TCP, HTTP, HTTPS and SSL (created by name by ProxyUtils.getProxy).
 */
@Keep
public class NETProxy extends BaseProxy {

    public NETProxy(CommCfg commCfg) {
        super(commCfg);
    }
}
