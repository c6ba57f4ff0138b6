/*
 * Builds one POSLink CommSetting of type "AIDL" with the caller's timeout at construction. Every
 * getCommSetting call returns that same instance.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.CommSetting;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;

public final class PosLinkCommSettings implements PosLinkCommSettingsWrapper {
    public final CommSetting commSetting;

    public PosLinkCommSettings(final String timeOut) {
        final CommSetting commSetting = new CommSetting();
        commSetting.setTimeOut(timeOut);
        commSetting.setType("AIDL");
        this.commSetting = commSetting;
    }

    @Override
    public final CommSetting getCommSetting() {
        return this.commSetting;
    }
}
