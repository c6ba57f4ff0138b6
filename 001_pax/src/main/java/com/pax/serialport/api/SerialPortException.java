package com.pax.serialport.api;

/**
 * Failure of a serial port call. Codes: 1 connect, 2 send, 3 receive, 7 receive cancelled,
 * 9 bad setting string.
 */
public class SerialPortException extends Exception {

    private final int errCode;

    public SerialPortException(int errCode) {
        super("serial port error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
