/*
 * When the terminal warns that a card should be removed, logs the event at debug level. It then
 * asks the proxy's RemoveCard instance to handle the warning, with a RemoveCardStepCallback
 * logging the outcome.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.RemoveCard;
import com.visa.logger.LogLevel;

public final class RemoveCardWarningCallback implements RemoveCard.RemoveCardCallback {
    public final PosLinkProxy proxy;

    public RemoveCardWarningCallback(final PosLinkProxy proxy) {
        this.proxy = proxy;
    }

    public final void onWarnRemoveCard() {
        final BaseLogConsumer consumer = BaseLogConsumer.DEFAULT_CONSUMER;
        if (consumer != null) {
            consumer.log("RemoveCardStageManager", "onWarnRemoveCard", null, LogLevel.DEBUG);
        }
        final RemoveCard removeCardInstance = this.proxy.getRemoveCard();
        // With no RemoveCard instance, the warning is only logged.
        if (removeCardInstance != null) {
            removeCardInstance.handleWarnRemoveCard(new RemoveCardStepCallback());
        }
    }
}
