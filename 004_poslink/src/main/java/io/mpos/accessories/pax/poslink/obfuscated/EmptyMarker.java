/*
 * Declares no fields or methods, so its instances carry no state.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

public final class EmptyMarker {
}
