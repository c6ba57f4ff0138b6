package com.pax.poscomm.entity;

import android.support.annotation.Keep;

import com.pax.poscomm.utils.ProxyUtils;

/**
 * The buffer a channel reads into: at most recvLength bytes go into recvBuffer from index 0. A
 * timeout above 0 bounds one read on channels that take a per-read timeout (USB); 0 leaves the
 * channel's own timeout.
 */
@Keep
public class CommResponse {
    private byte[] recvBuffer = new byte[0];
    private int recvLength;
    private int timeout;

    public CommResponse() {
    }

    /**
     * The type's own response class when one exists, else a plain CommResponse.
     */
    public static CommResponse createResponse(String commType) {
        return ProxyUtils.getCommResponse(commType);
    }

    public void setReadByBuffer(byte[] buffer) {
        setReadByBuffer(buffer, buffer.length);
    }

    public void setReadByBuffer(byte[] buffer, int recvLength) {
        this.recvBuffer = buffer;
        this.recvLength = recvLength;
    }

    public byte[] getRecvBuffer() {
        return recvBuffer;
    }

    public int getRecvLength() {
        return recvLength;
    }

    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    public int getTimeout() {
        return timeout;
    }
}
