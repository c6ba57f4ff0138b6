/*
 * Empty holder that serves as the static Companion of PinEntryFailureCallback.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

public final class SuccessAdapterCompanion {
}
