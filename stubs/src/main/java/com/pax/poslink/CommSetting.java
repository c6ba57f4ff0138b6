/*
 * Stand-in for the terminal library's link settings (replacement; the library is not available):
 * the link type (the terminal stand-in is reached over "AIDL", the in-device link) and its timeout.
 */
package com.pax.poslink;

public class CommSetting {

    private String type;
    private String timeOut;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
