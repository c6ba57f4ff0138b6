package io.mpos.accessories.pax.poslink.api

/**
 * Notifies about characters added to or deleted from a secure input field.
 */
interface PosLinkMotoSecureInputWatcher {
  /**
   * Called once for each character added to or removed from the field; the character itself is
   * never passed.
   */
  fun onAddedSecurityCharacter()
  fun onDeletedSecurityCharacter()
}
