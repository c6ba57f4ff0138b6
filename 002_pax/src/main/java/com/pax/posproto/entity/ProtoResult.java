package com.pax.posproto.entity;

import android.support.annotation.Keep;

/**
 * Outcome of an exchange: errCode 0 (ProtoCode.SUCCESS) or a negative ProtoCode with errMsg; body
 * holds the response.
 */
@Keep
public class ProtoResult {
    public int errCode = 0;
    public String errMsg;
    public String body;

    public boolean isSuccess() {
        return errCode == 0;
    }
}
