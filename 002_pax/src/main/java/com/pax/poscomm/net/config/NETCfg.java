/*
 * Holds the network target settings (destination IP, port, URL path and a JSON flag) on top of
 * ConnectCfg. Its setters reject bad input by returning false and leave the old value in place.
 * Equality and hashing combine the parent's result with IP, port and path.
 */
package com.pax.poscomm.net.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.ConnectCfg;
import com.pax.poscomm.utils.StringUtils;

import java.util.Objects;

/** 网络通讯参数类.
 */
@Keep
public class NETCfg extends ConnectCfg {
    private String destip;
    /**
     * Starts at 0, which setDestPort never accepts, so 0 means the port has not been set.
     */
    private int destport;
    private String path;

    /**
     * Not used by equals or hashCode, so two configs that differ only in this flag compare equal.
     */
    private boolean isJson = false;

    public NETCfg()
    {
        // Both strings start empty rather than null, so equals can call destip.equals and
        // path.equals without a null check.
        this.destip = "";
        this.path = "";
    }

    public String getPath() {
        return path;
    }

    public boolean setPath(String path) {
        if(StringUtils.isEmpty(path)) {
            return false;
        }
        this.path = path;
        return true;
    }


    public boolean setDestIP(String ip)
    {
        if(StringUtils.isEmpty(ip)) {
            return false;
        }

        this.destip = ip;
        return true;
    }

    public String getDestIP() { return this.destip; }

    public boolean setDestPort(String port)
    {
        int num_port = 0;
        // The assignment inside the condition runs only after isNumStr passes, so parseInt sees
        // digits only; digits beyond the int range are rejected like any other bad port.
        try {
            // Examples: "8080" stores 8080 and returns true, while "0" and "70000" fail the range
            // check and return false.
            if (!StringUtils.isNumStr(port) ||
                    (num_port = Integer.parseInt(port)) < 1 ||
                    num_port > 65535) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        this.destport = num_port;
        return true;
    }

    public int getDestPort() { return this.destport; }


    public boolean isJson() {
        return isJson;
    }

    public void setJson(boolean json) {
        isJson = json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NETCfg)) {
            return false;
        }
        if(!super.equals(o)) {
            return false;
        }
        NETCfg netCfg = (NETCfg) o;
        return destport == netCfg.destport &&
                destip.equals(netCfg.destip)&&
                path.equals(netCfg.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), destip, destport, path);
    }
}
