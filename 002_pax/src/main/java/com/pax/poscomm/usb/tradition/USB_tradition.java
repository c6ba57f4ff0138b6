/*
 * Wraps a USB host link from the commhelper library as a UsbConnection. connect finds the peer
 * device through USBUtil.getDevice, binds a fresh host to it and opens it. writeBuffer probes the
 * link with an empty send and reconnects before sending. readBuffer polls recvNonBlocking and
 * copies each received chunk into the caller's buffer, keeping any unread rest for later calls.
 * The fields iComm, isConnected and the pending chunk with its read index are shared by all
 * methods, and lock guards connect, disconnect and chunk refills; every failure is reported as
 * -50.
 */
package com.pax.poscomm.usb.tradition;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.support.annotation.Keep;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.usb.UsbConnection;
import com.pax.poscomm.usb.utils.USBUtil;
import com.pax.poscomm.utils.CommLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Keep
public class USB_tradition extends UsbConnection {

    /**
     * Default send timeout in milliseconds, used by writeBuffer when the caller passes zero or a
     * negative timeout.
     */
    public static final int TIMEOUT_WRITE = 5000;
    private IComm iComm;
    private boolean isConnected;
    /**
     * Last chunk from recvNonBlocking and the index of its first unconsumed byte, kept across
     * readBuffer calls so bytes beyond one call's size come out in the next; with a 10-byte chunk
     * and size 4, the first call copies bytes 0 to 3 and leaves the index at 4.
     */
    private byte[] currentReadBuffer;
    private int indexHasReadFromReadBuffer;

    private Lock lock = new ReentrantLock();

    public USB_tradition(CommCfg config) {
        super(config);
    }

    /**
     * Sends an empty array as a probe, then checks the status; a CommException or a DISCONNECTED
     * status clears isConnected, which ends readBuffer's loop. The caller must ensure iComm is not
     * null.
     */
    private boolean isStillConnected() {
        try {
            iComm.send(new byte[]{});
            if (!iComm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
                return true;
            }
        } catch (CommException e) {
            e.printStackTrace();
        }
        isConnected = false;
        return false;
    }

    @Override
    public int connect() {
        Context context = commCfg.getContext();
        try {
            lock.lock();
            CommLog.d(getCommCfgStr(commCfg));
            // iComm is set before the device lookup, so when no device is found iComm refers to an
            // unopened host and isConnected is left as it was.
            ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();
            iComm = host;
            UsbDevice usbDevice = USBUtil.getDevice(context);
            if (null == usbDevice) {
                return -50;
            }
            host.setUsbDevice(usbDevice, null, 0);
            iComm.connect();
            // isConnected becomes true only after the host opens without an exception.
            isConnected = true;
        } catch (CommException e) {
            e.printStackTrace();
            isConnected = false;
            return -50;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    @Override
    public void reset() {
        // iComm is used without a null check, so reset needs a prior connect; clearing the pending
        // chunk stops stale bytes from reaching the next read.
        iComm.reset();
        currentReadBuffer = null;
        indexHasReadFromReadBuffer = 0;
    }

    @Override
    public void disconnect() {
        CommLog.v("PAX USB close");
        if (iComm == null) {
            return;
        }
        try {
            lock.lock();
            CommLog.d("PAX USB cancel Recv");
            // Both steps run under the same lock that readBuffer takes to refill its chunk, so a
            // refill never overlaps the teardown.
            iComm.cancelRecv();
            iComm.disconnect();
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            // Runs even when cancel or disconnect throws, so a later writeBuffer sees iComm as
            // null and reconnects, and readBuffer returns -50.
            isConnected = false;
            iComm = null;
            lock.unlock();
        }
    }

    @Override
    public int writeBuffer(byte[] buffer, int timeout) {
        try {
            // maybe usb is lose connect, if not connect ,will try to reconnect
            if (iComm == null || !isStillConnected()) {
                CommLog.v("Usb lose connect， Try to reconnect.");
                if (connect() != 0) {
                    CommLog.v("USB CONNECT ERROR.");
                    return -50;
                }
                CommLog.v("Reconnect success");
            }

            // A timeout of 0 becomes 5000 ms here; the send itself is not done under the lock.
            iComm.setSendTimeout(timeout > 0 ? timeout : TIMEOUT_WRITE);
            iComm.send(buffer);
            return 0;
        } catch (CommException e) {
            CommLog.exceptionLog(e);
            return -50;
        }
    }

    @Override
    public int readBuffer(byte[] buffer, int size, int timeout) {
        // Before connect or after disconnect there is no link to read from.
        if (iComm == null) {
            return -50;
        }
        // The receive timeout is set here, and the loop below also bounds the wait by wall clock;
        // with a timeout of 0 or less the loop never runs and 0 is returned while connected.
        iComm.setRecvTimeout(timeout);
        try {
            long beginTime = System.currentTimeMillis();
            int totalNumOfBytesRead = 0;
            while (isConnected && totalNumOfBytesRead < size
                    && (System.currentTimeMillis() - beginTime) < timeout) {
                try {
                    lock.lock();
                    // A new chunk is fetched only when the current one is fully consumed, and each
                    // fetch is followed by a probe send that can end the read with -50.
                    if (currentReadBuffer == null || indexHasReadFromReadBuffer >= currentReadBuffer.length) {
                        currentReadBuffer = iComm.recvNonBlocking();
                        indexHasReadFromReadBuffer = 0;
                        if (!isStillConnected()) {
                            return -50;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                byte[] tempBuffer = currentReadBuffer;
                // Nothing arrived, so the loop sleeps briefly before polling again: 15 ms when the
                // timeout is Integer.MAX_VALUE, otherwise 1 ms.
                if (tempBuffer == null || tempBuffer.length == 0) {
                    currentReadBuffer = null;

                    if (Integer.MAX_VALUE == timeout) {
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);
                    }
                } else {
                    // The copy is bounded by the bytes left in the chunk, by buffer.length and by
                    // the bytes still wanted; with 4 bytes left at index 6, size 8 and 5 read, 3
                    // bytes go to buffer[5..7], the index moves to 9 and one byte waits for the
                    // next call.
                    int numOfBytesToRead = Math.min(currentReadBuffer.length - indexHasReadFromReadBuffer,
                            buffer.length);
                    numOfBytesToRead = Math.min(numOfBytesToRead, size - totalNumOfBytesRead);
                    System.arraycopy(currentReadBuffer, indexHasReadFromReadBuffer, buffer,
                            totalNumOfBytesRead, numOfBytesToRead);
                    indexHasReadFromReadBuffer += numOfBytesToRead;
                    totalNumOfBytesRead += numOfBytesToRead;
                }
            }

            // A link lost during the loop gives -50 even if some bytes were already copied.
            if (!isConnected) {
                return -50;
            }
            // Can be less than size when the timeout runs out, and 0 if nothing arrived.
            return totalNumOfBytesRead;
        } catch (CommException e) {
            CommLog.exceptionLog(e);
        }

        // Reached only after a CommException.
        CommLog.d("PaxUsbConnection real Read error");
        return -50;
    }
}
