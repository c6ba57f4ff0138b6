/*
 * Stand-in for the terminal library's result of one exchange with the terminal (replacement).
 */
package com.pax.poslink;

public class ProcessTransResult {

    public enum ProcessTransResultCode { OK, ERROR }

    public ProcessTransResultCode Code;
    public String Msg;

    ProcessTransResult(ProcessTransResultCode code, String msg) {
        Code = code;
        Msg = msg;
    }
}
