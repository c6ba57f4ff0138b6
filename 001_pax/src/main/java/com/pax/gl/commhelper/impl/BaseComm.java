package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;

/**
 * Timeouts shared by every channel; subclasses do the connecting and the data transfer.
 */
abstract class BaseComm implements IComm {

    /**
     * Default of each timeout, in ms.
     */
    static final int DEFAULT_TIMEOUT = 20000;

    protected int connectTimeout = DEFAULT_TIMEOUT;
    protected int sendTimeout = DEFAULT_TIMEOUT;
    protected int recvTimeout = DEFAULT_TIMEOUT;

    @Override
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        sendTimeout = timeoutMs;
    }

    @Override
    public int getSendTimeout() {
        return sendTimeout;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeout = timeoutMs;
    }

    @Override
    public int getRecvTimeout() {
        return recvTimeout;
    }
}
