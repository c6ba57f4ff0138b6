package com.pax.poscomm.base.proxy;

import android.support.annotation.Keep;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;

/**
 * What a protocol processor talks to: it finds the channel of its CommCfg on the first connect
 * and hands every call on to it. Sends are logged here; the protocol layer logs what it receives.
 */
@Keep
public abstract class BaseProxy {
    /**
     * Returned by connect when no channel class exists for the type on this machine.
     */
    public static final int NOT_SUPPORT = -10;

    protected CommCfg commCfg;
    protected BaseConnection connection;

    public BaseProxy(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    public CommCfg getCommCfg() {
        return commCfg;
    }

    public int connect() {
        if (connection == null) {
            connection = ProxyUtils.getConnectImpl(commCfg);
        }
        if (connection == null) {
            CommLog.e("No channel for " + commCfg.getType());
            return NOT_SUPPORT;
        }
        return connection.connect();
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public int write(CommRequest request) {
        if (connection == null) {
            return -150;
        }
        CommLog.d(CommLog.convert2Hex(request.getData(), 0));
        return connection.write(request);
    }

    public int read(CommResponse response) {
        if (connection == null) {
            return -200;
        }
        return connection.read(response);
    }
}
