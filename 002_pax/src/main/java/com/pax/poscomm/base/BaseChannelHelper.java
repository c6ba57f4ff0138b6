package com.pax.poscomm.base;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;

/**
 * Names the channel of a communication type: ProxyUtils loads the connection class
 * com.pax.poscomm.&lt;type&gt;.&lt;channel&gt;.&lt;TYPE&gt;_&lt;channel&gt;. Each type's helper
 * (&lt;TYPE&gt;ChannelHelper or &lt;TYPE&gt;DefaultChannelHelper) is created by name with no
 * arguments.
 */
@Keep
public abstract class BaseChannelHelper {

    public abstract String parseChannelName(CommCfg commCfg);
}
