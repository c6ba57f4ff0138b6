/*
 * Wraps one connected BLE central as a byte stream on the server side. Outgoing data goes out as
 * notifications of one GATT characteristic. Incoming bytes are handed in through append and pile
 * up in receiveBuffer, which recv and recvNonBlocking drain from readOffset onward. append and
 * readBuffer share the buffer and offset under the buffer's lock, while send, recv and
 * recvNonBlocking lock the object itself. cancelRecv, reset and disconnect set their volatile
 * flags before taking any lock, so a recv that is waiting can see them and return.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.Build;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

@TargetApi(18)
class BleConnection extends BaseComm {
    /**
     * Size of the first read attempt when no length is given, and the step by which the read array
     * grows after each full read.
     */
    private final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Upper bound on the bytes sent in one notification, whatever MTU is reported.
     */
    private final int DEFAULT_MTU = 127;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattServer gattServer;
    /**
     * Holds every byte appended since the last compaction or reset; bytes before readOffset have
     * already been returned to a caller.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private final BluetoothGatt gatt;
    private long readOffset = 0;
    /**
     * Bytes per notification in send; onUpdateMTU lowers it below DEFAULT_MTU when the link is
     * smaller.
     */
    private int chunkSize = DEFAULT_MTU;
    private volatile boolean cancelled = false;
    private volatile boolean disconnected;

    @TargetApi(18)
    public BleConnection(Context context, BluetoothGattServer gattServer, BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        this.gattServer = gattServer;
        this.device = device;
        this.characteristic = characteristic;
        // The GATT client link to the same device is opened here, and disconnect closes it again.
        this.gatt = openGatt(context);
        gatt.connect();
    }

    /**
     * Returns unread bytes starting at readOffset and moves the offset past them. With expLen 3, a
     * 10-byte buffer and readOffset 4, it returns bytes 4 to 6 and leaves readOffset at 7. Fewer
     * bytes come back when fewer are unread.
     */
    private byte[] readBuffer(int expLen) throws CommException {
        if (disconnected) {
            GLCommDebug.e("CommBleConnection", "CommBleConnection client disconnect");
            throw new CommException(4, "client disconnect");
        }

        // With no fixed length, it reads 1024 bytes at a time and keeps going only while each read
        // fills its whole request.
        boolean isSizeFixed = expLen > 0;
        int len = isSizeFixed ? expLen : DEFAULT_BUFFER_SIZE;
        byte[] buffer = new byte[len];
        int total = 0, cnt;

        InputStream input;
        long offset;
        // append() may reset the buffer and the offset on another thread, so both are taken
        // together.
        synchronized (receiveBuffer) {
            input = new ByteArrayInputStream(receiveBuffer.toByteArray());
            offset = readOffset;
        }

        try {
            input.skip(offset);
            // ByteArrayInputStream hands back as many bytes as remain, up to len, so a short read
            // means the data is used up.
            while ((cnt = input.read(buffer, total, len)) != -1) {
                total += cnt;
                if (cnt < len || isSizeFixed) {
                    break;
                }
                buffer = Arrays.copyOf(buffer, buffer.length + DEFAULT_BUFFER_SIZE);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new CommException(3);
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // The offset is advanced separately from the snapshot, so bytes appended meanwhile stay
        // unread for the next call.
        synchronized (receiveBuffer) {
            readOffset += total;
        }

        return Arrays.copyOf(buffer, total);
    }

    /**
     * Once every stored byte has been read, the buffer is emptied before the new data is written,
     * so it does not grow without bound across calls.
     */
    public void append(byte[] data) throws IOException {
        synchronized (receiveBuffer) {
            if (readOffset == receiveBuffer.size()) {
                receiveBuffer.reset();
                readOffset = 0;
            }
            receiveBuffer.write(data);
            receiveBuffer.flush();
        }
    }

    @TargetApi(18)
    public void onUpdateMTU(int mtu) {
        if (mtu < DEFAULT_MTU) {
            chunkSize = mtu;
        } else {
            chunkSize = DEFAULT_MTU;
        }
    }

    @TargetApi(18)
    private BluetoothGatt openGatt(Context context) {
        // The callback overrides nothing, so client-side GATT events are not acted on here.
        BluetoothGattCallback callback = new BluetoothGattCallback() {
        };

        BluetoothGatt temp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            temp = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            // Before API 23 the four-argument connectGatt with a transport is looked up by
            // reflection; if anything fails, the three-argument form is used without a transport.
            try {
                //noinspection JavaReflectionMemberAccess
                Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                m.setAccessible(true);
                Integer transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                temp = (BluetoothGatt) m.invoke(device, context, false, callback, transport);
            } catch (Exception exception) {
                temp = device.connectGatt(context, false, callback);
            }
        }

        return temp;
    }

    @Override
    public synchronized void connect() throws CommException {
        // Connection has been established already, nothing to do.
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        GLCommDebug.d("CommBleConnection", ">>>getConnectStatus");
        if (disconnected) {
            return IComm.EConnectStatus.DISCONNECTED;
        }
        return IComm.EConnectStatus.CONNECTED;
    }

    @Override
    @TargetApi(18)
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d("CommBleConnection", ">>>send");
        if (disconnected) {
            GLCommDebug.e("CommBleConnection", "client disconnect");
            throw new CommException(4, "client disconnect");
        }

        int cnt = 0;
        int len;
        int total = data == null ? 0 : data.length;
        while (cnt < total) {
            if (cnt + chunkSize > total) {
                len = total - cnt;
            } else {
                len = chunkSize;
            }

            characteristic.setValue(Arrays.copyOfRange(data, cnt, cnt + len));

            cnt += len;

            if (!gattServer.notifyCharacteristicChanged(device, characteristic, false)) {
                GLCommDebug.e("CommBleConnection", "notifyCharacteristicChanged ERR_WRITE");
                // Stops at the first rejected notification, so chunks already sent stay sent.
                throw new CommException(2);
            }
        }
    }

    @Override
    @TargetApi(18)
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d("CommBleConnection", ">>>recv");
        if (expLen <= 0) {
            return new byte[0];
        }

        long endTime = System.currentTimeMillis() + getRecvTimeout();

        byte[] data = null;
        // Clears any cancel from before this call, so only a cancelRecv, reset or disconnect made
        // during the wait ends it.
        cancelled = false;

        while (expLen > 0 && receiveBuffer.toByteArray().length < expLen + readOffset) {
            if (disconnected) {
                GLCommDebug.e("CommBleConnection", "client disconnect");
                throw new CommException(4, "client disconnect");
            }

            if (cancelled) {
                GLCommDebug.e("CommBleConnection", "recv cancelled! currently recved");
                throw new CommException(7);
            }

            if (System.currentTimeMillis() >= endTime) {
                break;
            }
        }

        data = readBuffer(expLen);
        if (data == null) {
            return new byte[0];
        }

        return data;
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d("CommBleConnection", ">>>recvNonBlocking");

        // The whole buffer size is an upper bound on the unread bytes, so one read returns all of
        // them.
        int totalLen = receiveBuffer.size();
        byte[] data = readBuffer(totalLen);
        if (data == null) {
            return new byte[0];
        }

        return data;
    }

    @Override
    public void reset() {
        GLCommDebug.d("CommBleConnection", ">>>reset");
        // Set before taking the lock so that a recv looping while it holds the lock stops and lets
        // reset continue.
        cancelled = true;
        synchronized (this) {
            receiveBuffer.reset();
            readOffset = 0;
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d("CommBleConnection", ">>>cancelRecv");
        cancelled = true;
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d("CommBleConnection", ">>>disconnect");
        // Both flags are raised before locking so that a waiting recv throws and releases the
        // monitor this block needs.
        disconnected = true;
        cancelled = true;
        synchronized (this) {
            if (device != null) {
                GLCommDebug.d("CommBleConnection", "disconnect client:" + device.getAddress());
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }

            if(gattServer != null) {
                gattServer.cancelConnection(device);
            }

            try {
                receiveBuffer.close();
            } catch (IOException exception) {
                exception.printStackTrace();
                throw new CommException(4);
            }
        }
    }
}
