/*
 * Runs a TCP socket channel. connect opens a socket to the ip and port held by NetChannel, using
 * timeOut both for the connect and for every later read, and keeps the socket's streams in public
 * fields. write, read, ready and reset all work on those fields, so connect must have returned 0
 * before they are called. disconnect drops both references and closes the socket. Failures come
 * back as negative codes rather than exceptions, and NETUtils turns timeouts into -12.
 */
package com.pax.poscomm.net.tcp;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.NetChannel;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

@Keep
public class NET_tcp extends NetChannel {
    public Socket mSocket = null;
    public OutputStream wStream = null;
    public InputStream rStream = null;

    public NET_tcp(CommCfg commCfg) {
        super(commCfg);
    }

    @Override
    public int connect() {
        CommLog.d(getCommCfgStr(commCfg));

        // A new Socket is made on each connect, and an earlier one is closed only by disconnect.
        mSocket = new Socket();
        try {
            InetSocketAddress isa = new InetSocketAddress(ip, port);
            mSocket.connect(isa, timeOut);
            // With this read timeout, a blocking read that waits longer than timeOut ms throws
            // SocketTimeoutException, which read reports as -12.
            mSocket.setSoTimeout(timeOut);

            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();

            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            // A timed-out connect gives -12, and any other I/O failure, such as a refused
            // connection, gives -50.
            return NETUtils.getFriendlyErrorCode(e, -50);
        } catch (IllegalArgumentException e) {
            // Thrown for an invalid port or a negative timeout.
            return -13;
        }
    }

    @Override
    public void disconnect() {
        rStream = null;
        wStream = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                CommLog.e(e.getMessage());
            }
        }
    }

    @Override
    public void reset() {
        if (rStream.markSupported()) {
            try {
                rStream.reset();
            } catch (IOException e) {
                CommLog.exceptionLog(e);
            }
        }
    }

    @Override
    public boolean ready() {
        try {
            // True only when bytes are already buffered and can be read without blocking. An I/O
            // error counts as not ready.
            return rStream.available() > 0;
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return false;
        }
    }

    @Override
    public int write(CommRequest request) {
        String data = request.getData();
        try {
            wStream.write(data.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET));
            wStream.flush();
            return 0;
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -150);
        }
    }

    @Override
    public int read(CommResponse response) {
        try {
            // Returns how many bytes were placed at the start of the receive buffer, which can be
            // fewer than getRecvLength, or -1 once the peer has closed. A timeout gives -12 and
            // any other error gives -200.
            return rStream.read(response.getRecvBuffer(), 0, response.getRecvLength());
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -200);
        }
    }

}
