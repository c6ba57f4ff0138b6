package com.pax.poscomm.usb.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.ConnectCfg;

/**
 * USB settings: the device is found at connect time (USBUtil), so there is nothing to set.
 */
@Keep
public class USBCfg extends ConnectCfg {
}
