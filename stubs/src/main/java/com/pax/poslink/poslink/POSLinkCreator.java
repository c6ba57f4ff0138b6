/*
 * Stand-in for the terminal library's link factory (replacement).
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

public class POSLinkCreator {

    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
