package com.pax.poscomm.custom.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.ConnectCfg;

import java.util.Objects;

/**
 * Settings of a custom connection: the server communication type ("socket", "http" or "cable")
 * chooses how CUSTOMProto frames and reads its messages.
 */
@Keep
public class CUSTOMCfg extends ConnectCfg {
    private String serverCommType = "socket";

    public String getServerCommType() {
        return serverCommType;
    }

    public void setServerCommType(String serverCommType) {
        this.serverCommType = serverCommType;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(serverCommType, ((CUSTOMCfg) o).serverCommType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), serverCommType);
    }
}
