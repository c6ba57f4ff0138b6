package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.net.Socket;

/**
 * TCP client: connect() opens a socket to the server within the connect timeout; the data
 * transfer is SocketComm's.
 */
class TcpClient extends SocketComm implements ICommTcpClient {

    private static final String TAG = TcpClient.class.getSimpleName();

    private final String serverIp;
    private final int serverPort;

    public TcpClient(Context context, String serverIp, int serverPort) {
        super(context, null);
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    /**
     * A channel that is still connected is closed first, so each call gives a fresh connection.
     */
    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect " + serverIp + ":" + serverPort);
        if (getConnectStatus() == EConnectStatus.CONNECTED) {
            disconnect();
        }
        Socket socket = new Socket();
        try {
            socket.connect(PaxGLComm.createSocketAddress(serverIp, serverPort), getConnectTimeout());
        } catch (Exception e) {
            GLCommDebug.e(TAG, "connect failed: " + e);
            closeQuietly(socket);
            throw new CommException(1, "connect failed: " + e.getMessage());
        }
        setConnectedSocket(socket);
        if (getConnectStatus() != EConnectStatus.CONNECTED) {
            throw new CommException(1);
        }
    }
}
