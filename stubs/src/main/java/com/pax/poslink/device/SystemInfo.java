/*
 * Stand-in for the terminal's identity: its serial number and OS version. They start from
 * what the Android host reports (android.os.Build) and can be set as a test's input.
 */
package com.pax.poslink.device;

import android.os.Build;

public final class SystemInfo {

    private String serialNumber = Build.SERIAL;
    private String osVersion = Build.VERSION.RELEASE;

    public SystemInfo(Terminal terminal) {
    }

    public synchronized String serialNumber() {
        return serialNumber;
    }

    public synchronized void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public synchronized String osVersion() {
        return osVersion;
    }

    public synchronized void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
