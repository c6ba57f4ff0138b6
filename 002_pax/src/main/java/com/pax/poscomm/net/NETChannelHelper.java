package com.pax.poscomm.net;

import android.support.annotation.Keep;

import com.pax.poscomm.base.BaseChannelHelper;
import com.pax.poscomm.config.CommCfg;

/**
 * The network channel is named by the type itself: tcp, http, https or ssl (NET_tcp ...).
 */
@Keep
public class NETChannelHelper extends BaseChannelHelper {

    @Override
    public String parseChannelName(CommCfg commCfg) {
        return commCfg.getType().toLowerCase();
    }
}
