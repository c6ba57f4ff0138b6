package io.mpos.accessories.pax.poslink.obfuscated;

/**
 * Defines all the possible stages of an ongoing POSLink processing.
 */
public enum PaymentStage {
    Start,
    Processing,
    EnterExpiryDate,
    EnterZip,
    EnterCVV,
    SelectEMVApp,
    EnterPin,
    WarnRemoveCard;

    /**
     * Prefixes the constant name, e.g. EnterPin prints as "Stage.EnterPin"; use name() where the
     * bare name is needed.
     */
    @Override
    public String toString(){
        return "Stage." + name();
    }
}
