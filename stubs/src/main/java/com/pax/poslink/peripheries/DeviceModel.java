/*
 * Stand-in for the terminal library's device information (replacement): reads the terminal
 * stand-in's serial number.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.device.SystemInfo;
import com.pax.poslink.device.Terminal;

public class DeviceModel {

    public static String getSN(Context context) {
        return Terminal.current().part(SystemInfo.class).serialNumber();
    }
}
