/*
 * Stand-in for the terminal library's peripheral result (replacement): the terminal's result code
 * and text.
 */
package com.pax.poslink.peripheries;

public class ProcessResult {

    private final String code;
    private final String message;

    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
