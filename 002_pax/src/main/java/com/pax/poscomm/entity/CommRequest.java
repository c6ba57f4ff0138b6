package com.pax.poscomm.entity;

import android.support.annotation.Keep;

import com.pax.poscomm.utils.ProxyUtils;

/**
 * One message to write on a channel, as text in the one-byte-per-char charset of CommConst.
 */
@Keep
public class CommRequest {
    private String data = "";

    public CommRequest() {
    }

    /**
     * The type's own request class when one exists, else a plain CommRequest.
     */
    public static CommRequest createRequest(String commType) {
        return ProxyUtils.getCommRequest(commType);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
