/*
 * A TCP channel over a connected java.net.Socket. setConnectedSocket() takes the streams and
 * starts a daemon SocketReadThread that copies incoming bytes into ringBuffer; recv() polls
 * ringBuffer up to the receive timeout and recvNonBlocking() takes whatever is buffered. Bytes
 * that arrived before the peer closed are still handed out; after that recv fails with code 3.
 * disconnect(), reset() and cancelRecv() raise recvCancelled first so that a recv() holding the
 * monitor can leave its loop. For a socket accepted by a server, connect() does nothing;
 * TcpClient and SslClient open their own socket in connect().
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketComm extends BaseComm {

    private static final String TAG = SocketComm.class.getSimpleName();

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile boolean isConnected;
    private volatile boolean recvCancelled;

    private volatile Exception readError;
    private volatile RingBuffer ringBuffer;

    public SocketComm(Context context, Socket socket) {
        if (socket != null) {
            setConnectedSocket(socket);
        }
    }

    /**
     * Takes over a connected socket and starts its reader; if the streams cannot be had the socket
     * is closed and the channel stays disconnected.
     */
    synchronized void setConnectedSocket(Socket socket) {
        this.socket = socket;
        try {
            this.outputStream = socket.getOutputStream();
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(socket);
            this.socket = null;
            return;
        }
        ringBuffer = new RingBuffer(10240);
        readError = null;
        isConnected = true;
        Thread readThread = new SocketReadThread(inputStream, ringBuffer);
        readThread.setDaemon(true);
        readThread.start();
    }

    @Override
    public synchronized void connect() throws CommException {
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (isConnected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d(TAG, ">>>disconnect");
        recvCancelled = true;
        synchronized (this) {
            try {
                if (socket != null) {
                    socket.close();
                    GLCommDebug.d(TAG, "socket closed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new CommException(4);
            } finally {
                socket = null;
                inputStream = null;
                outputStream = null;
                isConnected = false;
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");
        if (!isConnected || outputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(2);
        }
        if (data == null || data.length == 0) {
            return;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>recv, expLen=" + expLen);
        if (!isConnected || inputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(3);
        }
        if (expLen <= 0) {
            return new byte[0];
        }

        byte[] buf = new byte[expLen];
        int totalLen = 0;
        long end = System.currentTimeMillis() + getRecvTimeout();
        // Clears a cancel made before this call; only one made while the loop runs stops it.
        recvCancelled = false;
        while (totalLen < expLen && System.currentTimeMillis() < end) {
            if (recvCancelled) {
                GLCommDebug.w(TAG, "recv cancelled! currently recved " + totalLen);
                throw new CommException(7);
            }
            int cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
            totalLen += cLen;
            if (cLen == 0) {
                if (readError != null) {
                    // Peer closed or the link failed: what came before is returned, else error.
                    if (totalLen > 0) {
                        break;
                    }
                    throw new CommException(3);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new CommException(3);
                }
            }
        }
        if (totalLen == 0) {
            GLCommDebug.w(TAG, "recv nothing");
        }
        byte[] ret = new byte[totalLen];
        System.arraycopy(buf, 0, ret, 0, totalLen);
        return ret;
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d(TAG, ">>>recvNonBlocking");
        if (!isConnected || inputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(3);
        }
        byte[] ret = ringBuffer.read();
        if (ret.length == 0 && readError != null) {
            throw new CommException(3);
        }
        return ret;
    }

    @Override
    public void reset() {
        GLCommDebug.d(TAG, ">>>reset");
        recvCancelled = true;
        synchronized (this) {
            if (ringBuffer != null) {
                ringBuffer.reset();
            }
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }

    static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies everything read from one socket into its buffer until the stream ends or fails.
     */
    private class SocketReadThread extends Thread {
        private final InputStream in;
        private final RingBuffer rb;

        SocketReadThread(InputStream in, RingBuffer rb) {
            super("SocketReadThread");
            this.in = in;
            this.rb = rb;
        }

        @Override
        public void run() {
            byte[] readBuffer = new byte[4096];
            try {
                while (true) {
                    int len = in.read(readBuffer);
                    if (len < 0) {
                        throw new IOException("connection closed by peer");
                    }
                    // Waits for room rather than dropping bytes when the reader falls behind.
                    int off = 0;
                    while (off < len) {
                        int n = rb.write(copyOf(readBuffer, off, len - off), len - off);
                        off += n;
                        if (n == 0) {
                            if (rb != ringBuffer || !isConnected) {
                                return;
                            }
                            Thread.sleep(1);
                        }
                    }
                }
            } catch (Exception e) {
                GLCommDebug.d(TAG, "reader ends: " + e);
                if (rb == ringBuffer) {
                    readError = e;
                }
            }
        }
    }

    private static byte[] copyOf(byte[] b, int off, int len) {
        if (off == 0) {
            return b;
        }
        byte[] ret = new byte[len];
        System.arraycopy(b, off, ret, 0, len);
        return ret;
    }
}
