package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * A communication channel: connect, send, receive and disconnect. Timeouts are in milliseconds.
 */
public interface IComm {

    /**
     * Connection state of a channel.
     */
    enum EConnectStatus {
        DISCONNECTED,
        CONNECTED,
    }

    /**
     * @param timeoutMs connect timeout in ms
     */
    void setConnectTimeout(int timeoutMs);

    int getConnectTimeout();

    /**
     * @param timeoutMs send timeout in ms
     */
    void setSendTimeout(int timeoutMs);

    int getSendTimeout();

    /**
     * @param timeoutMs receive timeout in ms
     */
    void setRecvTimeout(int timeoutMs);

    int getRecvTimeout();

    EConnectStatus getConnectStatus();

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Waits up to the receive timeout for expLen bytes; returns what arrived, possibly fewer.
     */
    byte[] recv(int expLen) throws CommException;

    /**
     * Returns what has arrived so far without waiting, possibly an empty array.
     */
    byte[] recvNonBlocking() throws CommException;

    /**
     * Drops buffered input and cancels a running receive.
     */
    void reset();

    /**
     * Makes a running receive end with CommException code 7.
     */
    void cancelRecv();
}
