/*
 * Stand-in (with PortManager) for the terminal's port API, which exists only on the payment
 * terminal. The failure of a port call, with the public int exceptionCode that 002's
 * POSApiPortManager reads by reflection.
 */
package com.pax.api;

public class PortException extends Exception {
    public static final int INVALID_CHANNEL = 2;
    public static final int NOT_OPEN = 3;
    public static final int OCCUPIED = -16;
    public static final int RECV_TIMEOUT = -255;

    public final int exceptionCode;

    public PortException(int exceptionCode) {
        super("port error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }
}
