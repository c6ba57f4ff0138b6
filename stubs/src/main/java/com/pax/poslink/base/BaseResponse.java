/*
 * Stand-in for the terminal library's response base (replacement): the terminal's result code and
 * text.
 */
package com.pax.poslink.base;

public class BaseResponse {

    protected String resultCode;
    protected String resultTxt;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }
}
