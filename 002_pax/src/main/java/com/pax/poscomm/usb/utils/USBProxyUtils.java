/*
 * Tests whether a USB channel works by actually opening it: a "USB" connect config is built from a
 * Context, ProxyUtils returns the Connection for the named channel, and a successful connect is
 * closed again at once. supportUSB and supportPort run this check for the "tradition" and "port"
 * channels and log the result.
 */
package com.pax.poscomm.usb.utils;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.pax.poscomm.base.connection.Connection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;

@Keep
public class USBProxyUtils {

    public static boolean isChannelSupported(CommCfg config, String usbChannel) {

        boolean support = false;
        Connection connection = ProxyUtils.getConnectImpl(config, usbChannel);

        // A missing implementation counts as unsupported; any connect result of 0 or more counts
        // as support.
        if( connection!= null && connection.connect() >= 0){
            support = true;
        }

        // The test link is closed only when it was opened.
        if (support) {
            connection.disconnect();
        }

        return support;
    }

    private static boolean isChannelSupported(Context context, String usbChannel) {

        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        builder.createConnectConfig("USB");
        return isChannelSupported(builder.build(), usbChannel);

    }

    public static boolean supportUSB(@NonNull Context context){

        boolean support = isChannelSupported(context, "tradition");
        CommLog.v("Support USB: " +  support);
        return support;

    }

    public static boolean supportPort(@NonNull Context context){

        boolean support = isChannelSupported(context, "port");
        CommLog.v("Support Port: " +  support);
        return support;

    }
}
