package com.pax.gl.commhelper.exception;

/**
 * Failure of a communication call. Codes: 1 connect, 2 send, 3 receive, 4 disconnect,
 * 7 receive cancelled.
 */
public class CommException extends Exception {

    private final int errCode;

    public CommException(int errCode) {
        this(errCode, "comm error " + errCode);
    }

    public CommException(int errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
