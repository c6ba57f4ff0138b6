package com.pax.poscomm.base.connection;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

/**
 * A channel of one communication type, created by name with its CommCfg (ProxyUtils.getConnectImpl).
 * write returns 0 or more on success; read returns the bytes read into the response's buffer, or a
 * negative code.
 */
@Keep
public abstract class BaseConnection implements Connection {
    protected CommCfg commCfg;

    public BaseConnection(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    /**
     * One log line describing the settings.
     */
    public String getCommCfgStr(CommCfg commCfg) {
        return "CommCfg type=" + commCfg.getType() + ", timeout=" + commCfg.getTimeout();
    }

    @Override
    public abstract int connect();

    @Override
    public abstract void disconnect();

    public abstract void reset();

    public abstract boolean ready();

    public abstract int write(CommRequest request);

    public abstract int read(CommResponse response);
}
