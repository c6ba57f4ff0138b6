/*
 * Gives every USB configuration the same fixed channel name, whatever the CommCfg holds.
 */
package com.pax.poscomm.usb;

import android.support.annotation.Keep;

import com.pax.poscomm.base.BaseChannelHelper;
import com.pax.poscomm.config.CommCfg;

/**
 * USB goes over the host-mode channel USB_tradition.
 */
@Keep
public class USBChannelHelper extends BaseChannelHelper {

    @Override
    public String parseChannelName(CommCfg commCfg) {
        return "tradition";
    }
}
