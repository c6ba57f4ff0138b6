package com.pax.poscomm.net;

import android.support.annotation.Keep;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.net.config.NETCfg;

/**
 * Base of the network channels: the peer, path and JSON mode come from the NETCfg, the timeout
 * (ms) from the CommCfg.
 */
@Keep
public abstract class NetChannel extends BaseConnection {
    protected String ip;
    protected int port;
    protected int timeOut;
    protected String path;
    protected boolean isJson;

    public NetChannel(CommCfg commCfg) {
        super(commCfg);
        NETCfg netCfg = (NETCfg) commCfg.getConnectCfg();
        ip = netCfg.getDestIP();
        port = netCfg.getDestPort();
        path = netCfg.getPath();
        isJson = netCfg.isJson();
        timeOut = commCfg.getTimeout();
    }

    @Override
    public String getCommCfgStr(CommCfg commCfg) {
        return super.getCommCfgStr(commCfg) + ", ip=" + ip + ", port=" + port + ", path=" + path
                + ", json=" + isJson;
    }
}
