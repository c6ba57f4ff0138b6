/*
 * Enumerates payment stages in declaration order, from Start to WarnRemoveCard.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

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
         * Adds a prefix to the constant name, so EnterPin prints as "Stage.EnterPin".
         */
        @Override
        public String toString() {
            return "Stage." + name();
        }
    }
