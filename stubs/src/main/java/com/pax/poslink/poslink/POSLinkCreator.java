/*
 * Stand-in for the terminal library's link factory (replacement).
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poscomm.utils.CommLog;
import com.pax.poslink.PosLink;

public class POSLinkCreator {

    public static PosLink createPoslink(Context context) {
        CommLog.oneTimeInitAndroid(context);
        return new PosLink(context);
    }
}
