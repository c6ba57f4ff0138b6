package com.pax.poscomm.net.ssl;

import android.support.annotation.Keep;

import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

@Keep
public class SSLSocketClient  {

    private SSLContext sslContext;
    private Socket sslSocket ;

    private OutputStream wStream;
    private InputStream rStream;

    /**
     * Holds bytes read ahead by available() so that read() returns them before new socket data.
     */
    private List<Byte> peekBuffer = new ArrayList<Byte>(16);

    /**
     * Constructor of the class.
     *
     * @param sslContext SSLContext used to create the socket
     */
    public SSLSocketClient(SSLContext sslContext){
        this.sslContext = sslContext;
    }
    /**
     * Connect to a server over SSL.
     *
     * @param address Address of the server.
     * @param port Port to be connected.
     * @param timeout Connect timeout and SO_TIMEOUT.
     */
    public void connect(String address, int port, int timeout) throws IOException {

        // The factory's socket is created unconnected so the connect timeout can be applied before
        // the handshake.
        sslSocket = sslContext.getSocketFactory().createSocket();
        sslSocket.connect(new InetSocketAddress(address, port),timeout);
        // Later read() and available() calls override this SO_TIMEOUT with 1000 ms and 100 ms.
        sslSocket.setSoTimeout(timeout) ;

        if (sslSocket instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket) sslSocket;
            socket.startHandshake();
            // An SSLSocket does not check the hostname by itself; a mismatch closes the socket and
            // throws.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, socket.getSession())) {
                sslSocket.close();
                sslSocket = null;
                throw new SSLPeerUnverifiedException("Hostname " + address + " not verified");
            }
        }

        this.wStream = sslSocket.getOutputStream();
        this.rStream = sslSocket.getInputStream();

    }

    public void reset() {
        // Socket input streams usually do not support mark, so this is mostly a no-op.
        if(rStream.markSupported()) {
            try {
                rStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }
    /**
     * Write to output socketChannel with given bytes.  但是这个未设置超时时间，需要给外面设置
     *
     * @param data Bytes to be written.
     * @return The number of bytes to write.
     */
    public int write(byte[] data) throws IOException {
        wStream.write(data);
        wStream.flush();
        return data.length;
    }

    /**
     * Read from input socketChannel with given bytes.
     *
     * @param maxLen Max length of reading.
     * @return The byte data.
     */
    public byte[] read(int maxLen) throws IOException {
        int peekLen = peekBuffer.size();

        // With enough peeked bytes, the data is served from the buffer without touching the
        // socket; for example, 3 peeked with maxLen 1 returns one byte and keeps 2.
        if(peekLen >= maxLen) {
            byte[] resultData = ArrayUtil.byteListToArray(peekBuffer.subList(0, Math.min(maxLen,
                    peekLen)));
            if(resultData.length == peekLen) {
                peekBuffer.clear();
            } else {
                // Keeps a subList view of the old list rather than a copy.
                peekBuffer = peekBuffer.subList(resultData.length, peekBuffer.size());
            }
            return resultData;
        }

        // Each read waits at most 1 s; a SocketTimeoutException passes to the caller.
        this.sslSocket.setSoTimeout(1000);

        // Only the shortfall is requested; for example, 1 peeked byte with maxLen 4 asks the
        // socket for 3.
        byte[] buffer = new byte[maxLen - peekLen];
        int len = rStream.read(buffer);

        // This branch returns only the socket bytes, so any peeked bytes would be left out unless
        // peekLen is 0.
        if(len == maxLen -  peekLen) //读满了
        {
            return buffer;
        }
        else if(len > 0 || !peekBuffer.isEmpty())//有数据
        {
            // len is -1 at end of stream, so it is clamped to 0 when sizing the result.
            byte[] resultData = new byte[Math.max(len, 0) + peekLen];

            if(!peekBuffer.isEmpty()) {
                System.arraycopy(ArrayUtil.byteListToArray(peekBuffer), 0, resultData, 0, peekLen);
                peekBuffer.clear();
            }

            if(len > 0) {
                System.arraycopy(buffer, 0, resultData, peekLen, len);
            }
            return resultData;
        }
        else
        {
            // An empty array means nothing was peeked and nothing was read, or the stream ended.
            return new byte[0];
        }
    }

    /**
     * Close the socket.
     *
     */
    public void close() throws IOException{
        rStream = null;
        wStream = null;
        if(null != sslSocket) {
            this.sslSocket.close();
            this.sslSocket = null;
        }
    }

    /**
     * Returns true if there are bytes available to read.
     *
     * @return true if data is available
     */
    public boolean available() {
        // A byte already peeked counts as available without reading again.
        if(!peekBuffer.isEmpty()) {
            return true;
        }

        int len;
        try {
            // A 100 ms probe read; the byte it gets is kept in peekBuffer, not lost.
            this.sslSocket.setSoTimeout(100);
            byte[] buffer = new byte[1];
            len = rStream.read(buffer);
            if(len > 0){
                ArrayUtil.addByteArray(peekBuffer, buffer, 0, len);
            }
        } catch(SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return false;
        }

        // End of stream (-1) reports false, like a timeout.
        return len > 0;
    }

}
