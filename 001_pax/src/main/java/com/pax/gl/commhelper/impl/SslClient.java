/*
 * Opens a TLS connection and hands the finished SSLSocket to SocketComm, whose reader thread and
 * buffer then carry the data. Each connect() builds a fresh SSLContext from the key store's
 * current trust store, so a trust store set in between applies to the next connection.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS client: connect() opens a socket to the server within the connect timeout and completes the
 * handshake, checking the server's certificate chain against the key store's trusted certificates
 * (the platform's when it holds none) and the certificate's name against the server address. The
 * data transfer is SocketComm's.
 */
class SslClient extends SocketComm implements ICommSslClient {

    private static final String TAG = SslClient.class.getSimpleName();

    private final String serverIp;
    private final int serverPort;
    private final ISslKeyStore keyStore;

    public SslClient(Context context, String serverIp, int serverPort, ISslKeyStore keyStore) {
        super(context, null);
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.keyStore = keyStore;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect " + serverIp + ":" + serverPort);
        if (getConnectStatus() == EConnectStatus.CONNECTED) {
            disconnect();
        }
        Socket plain = new Socket();
        SSLSocket socket = null;
        try {
            plain.connect(PaxGLComm.createSocketAddress(serverIp, serverPort), getConnectTimeout());
            // autoClose is true, so closing the SSL socket also closes the plain one beneath it.
            socket = (SSLSocket) createContext().getSocketFactory()
                    .createSocket(plain, serverIp, serverPort, true);
            SSLParameters params = socket.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail when the certificate does not
            // name serverIp.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            // The connect timeout also bounds the handshake; 0 afterwards lets the reader thread
            // block without a read timeout, since recv() enforces its own timeout by polling.
            socket.setSoTimeout(getConnectTimeout());
            socket.startHandshake();
            socket.setSoTimeout(0);
        } catch (Exception e) {
            GLCommDebug.e(TAG, "connect failed: " + e);
            closeQuietly(socket != null ? socket : plain);
            throw new CommException(1, "connect failed: " + e.getMessage());
        }
        setConnectedSocket(socket);
        if (getConnectStatus() != EConnectStatus.CONNECTED) {
            throw new CommException(1);
        }
    }

    private SSLContext createContext() throws Exception {
        KeyStore trusted = keyStore != null ? keyStore.getTrustStore() : null;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trust store makes the factory use the platform's default trusted certificates.
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
