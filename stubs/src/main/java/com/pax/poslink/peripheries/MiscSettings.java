/*
 * Stand-in for the terminal library's system settings (replacement): the terminal stand-in's
 * navigation and status bars.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.device.SystemBars;
import com.pax.poslink.device.Terminal;

public class MiscSettings {

    private static SystemBars bars() {
        return Terminal.current().part(SystemBars.class);
    }

    public static void setNavigationBarEnable(Context context, boolean enable) {
        bars().setNavigationBarEnabled(enable);
    }

    public static void setNavigationBarVisible(Context context, boolean visible) {
        bars().setNavigationBarVisible(visible);
    }

    public static void setStatusBarEnable(Context context, boolean enable) {
        bars().setStatusBarEnabled(enable);
    }

    public static void setStatusBarVisible(Context context, boolean visible) {
        bars().setStatusBarVisible(visible);
    }

    public static boolean isNavigationBarEnable(Context context) {
        return bars().navigationBarEnabled();
    }

    public static boolean isNavigationBarVisible(Context context) {
        return bars().navigationBarVisible();
    }

    public static boolean isStatusBarEnable(Context context) {
        return bars().statusBarEnabled();
    }

    public static boolean isStatusBarVisible(Context context) {
        return bars().statusBarVisible();
    }
}
