/*
 * Runs a raw TLS socket channel on SSLSocketClient. connect opens a TLSv1.2 socket to the
 * inherited ip and port and completes the handshake, write sends the request string as bytes, and
 * read collects reply bytes into the response buffer. Reading goes byte by byte and is gated by
 * ready(), which peeks one byte with a short socket timeout. connect has to succeed first, because
 * the other methods use the socket it creates; disconnect sets that socket back to null.
 */
package com.pax.poscomm.net.ssl;

import android.support.annotation.Keep;

import com.pax.poscomm.aidl.TextBuilder;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.NetChannel;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.TimeUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

@Keep
public class NET_ssl extends NetChannel {
    private SSLSocketClient sslSocketChannel = null;

    public NET_ssl(CommCfg commCfg) {
        super(commCfg);
    }

    /**
     * Waits up to overTime ms for the first byte, then keeps reading while bytes keep arriving. It
     * returns once a ready() check finds nothing or len bytes are held. Example: with len 10, the
     * server sends 4 bytes and then pauses; the inner loop takes 4, the next available() waits its
     * 100 ms and fails, and 4 is returned.
     */
    private int receive(int len, int overTime, List<Byte> recvData) {

        long startTime = System.currentTimeMillis();
        byte[] bBuffer;
        if (len == 0) {
            // Asking for 0 bytes returns 0 at once without touching the socket.
            return len;
        }

        while (!TimeUtils.isTimeout(startTime, overTime)) {
            try {
                while (ready() && recvData.size() < len) {
                    bBuffer = sslSocketChannel.read(1);
                    ArrayUtil.addByteArray(recvData, bBuffer);
                }
            } catch (Exception e) {
                CommLog.exceptionLog(e);
                return NETUtils.getFriendlyErrorCode(e, -50);
            }

            if (recvData.size() == 0) {
                continue;
            } else {
                return recvData.size();
            }
        }

        // Reached only when the whole overTime passes without a single byte received.
        return -12;
    }


    @Override
    public int connect() {
        CommLog.d(getCommCfgStr(commCfg));
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null key and trust managers makes the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            sslSocketChannel = new SSLSocketClient(sslContext);
            sslSocketChannel.connect(ip, port, timeOut);

        } catch (UnknownHostException e) {
            CommLog.e(TextBuilder.newBuilder("Unknown Host=").append(ip).toString());
            return -13;
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -50);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -50);
        }
        return 0;
    }

    @Override
    public void disconnect() {
        if (sslSocketChannel != null) {
            try {
                sslSocketChannel.close();
            } catch (IOException e) {
                CommLog.e(e.getMessage());
            }
            sslSocketChannel = null;
        }
    }

    @Override
    public void reset() {
        sslSocketChannel.reset();
    }

    @Override
    public boolean ready() {

        return sslSocketChannel.available();
    }

    @Override
    public int write(CommRequest req) {
        String strData = req.getData();
        try {
            sslSocketChannel.write(strData.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET));
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -150);
        }
        return 0;
    }

    @Override
    public int read(CommResponse response) {
        int maxLen = response.getRecvLength();
        byte[] buffer = response.getRecvBuffer();
        List<Byte> recvData = new ArrayList<Byte>(maxLen);
        int nReadLen = receive(maxLen, timeOut, recvData);
        if (nReadLen < 0) {
            return nReadLen;
        }
        // Copies what receive collected, which never exceeds maxLen because receive stops once it
        // holds len bytes.
        for (int i = 0; i < recvData.size(); i++) {
            buffer[i] = recvData.get(i);
        }
        return nReadLen;
    }
}
