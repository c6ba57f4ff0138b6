/*
 * Maps negative return codes to message strings inherited from ErrorMsg, and looks them up with a
 * fallback supplied by the caller.
 */
package com.pax.posproto.constant;

import com.pax.poscomm.utils.StringUtils;

import java.util.HashMap;

public class ErrorHandler extends ErrorMsg {
    public final static HashMap<Integer,String> ERROR_MESSAGES = new HashMap<Integer,String>(){{
        put(-50, CONNECT_ERROR);
        put(-12, CONNECT_TIMEOUT);
        put(-13, IP_FORMAT_ERROR);
        put(-150, SEND_DATA_ERROR);
        put(-200, RECV_DATA_ERROR);
        put(-14, MULTIPLE_BROADPOS_FOUND);
        put(-15, BROADPOS_NOT_FOUND);
        put(-16, JSON_ERROR);
        put(-51, SERVICE_CONNECT_EXCEPTION);
    }};

    /**
     * Falls back to def when the looked-up message is empty per StringUtils.isEmpty; for example,
     * optMsg(-12, x) yields CONNECT TIMEOUT.
     */
    public static String optMsg(int errCode,String def) {
        String err = ERROR_MESSAGES.get(errCode);
        return StringUtils.isEmpty(err) ? def : err;
    }
}
