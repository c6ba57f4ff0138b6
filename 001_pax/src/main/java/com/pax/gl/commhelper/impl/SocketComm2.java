/*
 * Wraps a BluetoothSocket that is already connected elsewhere, giving it the same send and receive
 * calls as the connecting implementation. setConnectedSocket() takes the streams and starts a
 * SocketReadThread that copies incoming bytes into ringBuffer, so connect() does nothing. recv()
 * waits on ringBuffer up to the receive timeout, and recvNonBlocking() takes whatever is buffered.
 * The public calls share one monitor, and disconnect(), reset() and cancelRecv() raise
 * recvCancelled first so that a recv() holding it can exit.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SocketComm2 extends BaseComm {

    private static final String TAG = SocketComm2.class.getSimpleName();

    private BluetoothSocket socket;

    private InputStream inputStream;
    private OutputStream outputStream;

    private boolean isConnected;

    private volatile boolean recvCancelled;

    private Context context;

    /**
     * If fetching a stream throws, the error is only logged and isConnected stays false; the
     * reader thread is started either way.
     */
    public void setConnectedSocket(BluetoothSocket socket) {
        this.socket = socket;
        try {
            this.outputStream = this.socket.getOutputStream();
            this.inputStream = this.socket.getInputStream();
            this.isConnected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        startReadThread();
    }

    public SocketComm2(Context context, BluetoothSocket socket) {
        this.context = context;
        setConnectedSocket(socket);
    }

    @Override
    public synchronized void connect() throws CommException {
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (this.isConnected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d(TAG, ">>>disconnect");
        recvCancelled = true;
        // Raises the cancel flag before taking the monitor so that a running recv() can release
        // it. The socket is closed only while connected, and the fields are cleared in finally
        // even if close throws.
        synchronized (this) {
            try {
                GLCommDebug.d(TAG, "closing...");
                if (this.isConnected) {
                    this.socket.close();
                    GLCommDebug.d(TAG, "socket closed");
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw new CommException(4);
            } finally {
                this.socket = null;
                this.inputStream = null;
                this.outputStream = null;
                this.isConnected = false;
                GLCommDebug.d(TAG, "close finally");
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");
        // Refuses with code 2 when there is no link; null or empty data is a no-op.
        if (!isConnected || outputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(2);
        }

        if (data == null || data.length == 0) {
            return;
        }

        try {
            this.outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>reccv");
        // Checks inputStream rather than ringBuffer, since SocketReadThread keeps ringBuffer after
        // a failure; a stopped reader is instead caught through readError inside the loop.
        if (!isConnected || inputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(3);
        }

        if (expLen <= 0) {
            return new byte[0];
        }

        byte[] buf = new byte[expLen];
        try {
            int totalLen = 0;

            long end = System.currentTimeMillis() + getRecvTimeout();
            this.recvCancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {

                if (recvCancelled) {
                    GLCommDebug.w(TAG, "recv cancelled! currently recved " + totalLen);
                    throw new CommException(7);
                }

                // Takes at most the missing bytes; if the deadline passes first, the bytes
                // gathered so far are returned, possibly none.
                int cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                Thread.yield();
                if (readError != null) {
                    throw readError;
                }
            }

            if (totalLen == 0) {
                GLCommDebug.w(TAG, "recv nothing");
            }
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);

            return ret;
        } catch (CommException ce) {
            ce.printStackTrace();
            if (ce.getErrCode() == 7)
                throw ce;
            throw new CommException(3);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    private volatile Exception readError = null;
    private SocketReadThread readThread = null;
    private ConditionVariable readyLatch;

    /**
     * Creates a reader only when none exists or the previous one recorded readError, then waits up
     * to two seconds for it to start.
     */
    private void startReadThread() {
        if (readError != null) {
            readThread = null;
            readError = null;
        }

        if (readThread == null) {
            readyLatch = new ConditionVariable();
            readThread = new SocketReadThread();
            readThread.start();
            readyLatch.block(2000L);
        }
    }

    class SocketReadThread extends Thread {

        private byte[] readBuffer = new byte[1024 * 10];

        public SocketReadThread() {
            // Each new reader installs a fresh 10240-byte ringBuffer, discarding any unread bytes.
            ringBuffer = new RingBuffer(10240);
        }

        @Override
        public void run() {
            Looper.prepare();

            try {
                if (readyLatch != null) {
                    readyLatch.open();
                }
                while (true) {
                    int len = inputStream.read(readBuffer);
                    if (len < 0) {
                        throw new IOException("input stream read error: " + len);
                    }
                    ringBuffer.write(readBuffer, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                readError = e;
            }
        }
    }

    private RingBuffer ringBuffer;

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d(TAG, ">>>recvNonBlocking");
        // A recorded readError makes this fail with code 3 even if bytes are still buffered.
        if (!isConnected || inputStream == null || readError != null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(3);
        }

        if (ringBuffer != null) {
            return ringBuffer.read();
        }
        return new byte[0];
    }

    @Override
    public void reset() {
        GLCommDebug.d(TAG, ">>>reset");
        // Stops any running recv() first, then empties ringBuffer under the monitor.
        recvCancelled = true;
        synchronized (this) {
            if (ringBuffer != null)
                ringBuffer.reset();
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }
}
