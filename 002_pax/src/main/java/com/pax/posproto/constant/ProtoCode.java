/*
 * Integer result codes in which zero means success and each failure is a distinct negative value.
 */
package com.pax.posproto.constant;

import android.support.annotation.Keep;

@Keep
public class ProtoCode {
    public static final int SUCCESS = 0;
    public static final int UNKNOWN_ERROR = -1;
    public static final int NOT_SUPPORT = -16;
    public static final int PROCESS_TIMEOUT = -18;
    public static final int CONNECT_ERROR = -256;
    public static final int SEND_ERROR = -336;
    public static final int RECV_ERROR = -512;
    public static final int RECV_EOT_ERROR = -513;
}
