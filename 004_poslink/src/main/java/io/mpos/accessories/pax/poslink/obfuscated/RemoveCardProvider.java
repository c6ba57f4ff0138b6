/*
 * Single-method interface that supplies a RemoveCard object from the POSLink full-integration
 * library.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.RemoveCard;

public interface RemoveCardProvider {
    RemoveCard getRemoveCard();
}
