package com.pax.posproto.filter;

import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.filter.pj.IJsonLogFilter;
import com.pax.posproto.utils.ProtoCommUtils;

/**
 * Hands a message to the JSON log filter (by command name) before it is logged. The filter is
 * IJsonLogFilter's default, which passes the message through unchanged, so no field is masked.
 * CLASSIC messages are logged as they are.
 */
public class ProtoFilter {
    private static final IJsonLogFilter JSON_LOG_FILTER = new IJsonLogFilter() {
    };

    /**
     * @param direction 0 for a request being sent, 1 for a received response
     */
    public static String filterSensitiveInfo(String msg, int direction, ProtoCfg.ProtocolType protocolType) {
        if (msg == null || protocolType != ProtoCfg.ProtocolType.PJ) {
            return msg;
        }
        String cmdName = direction == 1
                ? ProtoCommUtils.getResponseCmdType(msg, protocolType)
                : ProtoCommUtils.getRequestCmdType(msg, protocolType);
        return JSON_LOG_FILTER.filter(cmdName, msg);
    }
}
