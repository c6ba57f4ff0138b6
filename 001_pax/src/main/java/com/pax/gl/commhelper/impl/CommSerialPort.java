/*
 * Wraps one SerialPort as an IComm whose connect, send and receive calls take turns on the
 * object's monitor. disconnect and reset first cancel a pending receive outside the monitor and
 * only then take it; cancelRecv never takes it.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.serialport.api.SerialPort;
import com.pax.serialport.api.SerialPortException;

/**
 * Serial port channel over SerialPort; a SerialPortException becomes a CommException with the
 * same code (9 for a bad setting string). The receive timeout is SerialPort's transfer timeout.
 */
class CommSerialPort extends BaseComm implements ICommSerialPort {

    private static final String TAG = CommSerialPort.class.getSimpleName();

    private final SerialPort serialPort;

    /**
     * @param device node of the port, such as "/dev/ttyS0"
     * @param setting "baud,data bits,parity,stop bits", such as "115200,8,N,1"
     */
    public CommSerialPort(String device, String setting) {
        serialPort = new SerialPort(device, setting);
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect");
        // An already open port is closed first, so connect always opens the port anew.
        if (serialPort.isConnected()) {
            serialPort.disconnect();
        }
        try {
            serialPort.connect();
        } catch (SerialPortException e) {
            throw toCommException(e);
        }
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        return serialPort.isConnected() ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }

    @Override
    public void disconnect() {
        GLCommDebug.d(TAG, ">>>disconnect");
        // Issued before taking the monitor, which a running recv holds for its whole wait; this
        // lets the cancel reach that receive instead of queueing behind it.
        serialPort.cancelRecv();
        synchronized (this) {
            serialPort.disconnect();
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        try {
            serialPort.send(data);
        } catch (SerialPortException e) {
            throw toCommException(e);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        // Copied into the port on each call, so a setRecvTimeout made between receives applies to
        // the next one.
        serialPort.setTransTimeout(getRecvTimeout());
        try {
            return serialPort.recv(expLen);
        } catch (SerialPortException e) {
            throw toCommException(e);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        try {
            return serialPort.recvNonBlocking();
        } catch (SerialPortException e) {
            throw toCommException(e);
        }
    }

    @Override
    public void reset() {
        serialPort.cancelRecv();
        synchronized (this) {
            serialPort.reset();
        }
    }

    @Override
    public void cancelRecv() {
        serialPort.cancelRecv();
    }

    /**
     * Keeps the port's own code and message, so callers see the same numbers SerialPort reported.
     */
    private static CommException toCommException(SerialPortException e) {
        GLCommDebug.e(TAG, "serial port error " + e.getErrCode());
        return new CommException(e.getErrCode(), e.getMessage());
    }
}
