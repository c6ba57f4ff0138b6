/*
 * Holds fixed status and error message texts as public string constants; subclasses such as
 * ErrorHandler inherit them and map return codes onto some of them.
 */
package com.pax.posproto.constant;

import android.support.annotation.Keep;

@Keep
public class ErrorMsg {
    public static final String SUCC = "SUCC";
    public static final String RUNNING_MAIN_THREAD = "Cannot Run in Main Thread.";
    public static final String CONNECT_ERROR = "CONNECT ERROR";
    public static final String CONNECT_TIMEOUT = "CONNECT TIMEOUT";
    public static final String IP_FORMAT_ERROR = "IP FORMAT ERROR";
    public static final String BAD_REQUEST = "BAD REQUEST";
    /**
     * Unlike the plain-word messages, several of these carry an "ERROR:" prefix inside the text
     * itself.
     */
    public static final String MULTIPLE_BROADPOS_FOUND = "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
    public static final String BROADPOS_NOT_FOUND = "ERROR:BROADPOS NOT FOUND";
    public static final String JSON_ERROR = "ERROR:JSON ERROR";
    public static final String SERVICE_CONNECT_EXCEPTION = "ERROR: SERVICE CONNECT EXCEPTION";
    /**
     * Ends with a trailing space, so it reads as a prefix for further text.
     */
    public static final String MACHINE_NOT_SUPPORT = "Machine not support ";

    public static final String SESSION_END = "SESSION END";
    public static final String SEND_DATA_ERROR = "SEND DATA ERROR";
    public static final String RECV_DATA_ERROR = "RECV DATA ERROR";
    public static final String RECV_EOT_ERROR = "RECV EOT ERROR";
    /**
     * A prefix completed by appending a value; for example, SEND_DATA_ERROR_RETURN + -150 gives
     * "SEND DATA ERROR, RET = -150".
     */
    public static final String SEND_DATA_ERROR_RETURN = "SEND DATA ERROR, RET = ";
    public static final String RECV_ACK_ERROR = "RECV ACK ERROR";
    public static final String SEND_CANCEL_CMD_ERROR = "SEND CANCEL CMD ERROR";
    public static final String LRC_VERIFY_ERROR = "LRC VERIFY ERROR";//LRC verification error
    /**
     * Another prefix, ending in ": ", meant to be followed by the result message text.
     */
    public static final String PROCESS_TRANS_RESULT_MESSAGE = "ProcessTransResult Msg: ";
    public static final String RECEIVED_EOT_RATHER_THAN_RESPONSE = "RECEIVED EOT RATHER THAN RESPONSE";
}
