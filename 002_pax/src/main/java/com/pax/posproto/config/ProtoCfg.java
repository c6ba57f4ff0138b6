/*
 * Pairs a CommCfg with a ProtocolType, defaulting to CLASSIC when the one-argument constructor is
 * used, and exposes both through accessor methods. Equality and hashing look only at commCfg, so
 * two configs with the same CommCfg but different protocol types compare equal.
 */
package com.pax.posproto.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;

import java.util.Objects;

@Keep
public class ProtoCfg {

    private CommCfg commCfg;

    private ProtocolType protocolType;

    public ProtoCfg(CommCfg commCfg){
        this.commCfg = commCfg;
        this.protocolType = ProtocolType.CLASSIC;
    }

    public ProtoCfg(CommCfg commCfg, ProtocolType protocolType){
        this.commCfg = commCfg;
        this.protocolType = protocolType;
    }

    public CommCfg commCfg() {
        return commCfg;
    }

    public ProtocolType protocolType(){
        return protocolType;
    }

    /**
     * protocolType is left out of the comparison, and hashCode matches this by hashing commCfg
     * alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProtoCfg other = (ProtoCfg) o;
        return Objects.equals(commCfg, other.commCfg);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(commCfg);
    }

    public enum ProtocolType{
        PJ, CLASSIC;
    }
}
