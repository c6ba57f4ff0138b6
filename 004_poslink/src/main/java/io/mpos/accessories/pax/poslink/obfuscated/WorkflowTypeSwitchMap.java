/*
 * Maps PosLinkWorkflowType ordinals to switch case numbers: MOTO gets 1, GIFT_CARD gets 2, and
 * every other type stays 0. Each entry is guarded, so a constant missing at run time just leaves
 * its slot at 0.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType;

public abstract class WorkflowTypeSwitchMap {
    // Maps PosLinkWorkflowType ordinals to switch case numbers
    public static final int[] $SwitchMap$io$mpos$accessories$pax$poslink$api$model$PosLinkWorkflowType;

    static {
        int[] map = new int[PosLinkWorkflowType.values().length];
        try {
            map[PosLinkWorkflowType.MOTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[PosLinkWorkflowType.GIFT_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$mpos$accessories$pax$poslink$api$model$PosLinkWorkflowType = map;
    }
}
