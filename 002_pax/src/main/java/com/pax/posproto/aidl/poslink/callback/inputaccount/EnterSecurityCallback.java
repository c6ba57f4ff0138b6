package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Told when a character is typed into or deleted from the input area (the secure field).
 */
public interface EnterSecurityCallback {
    void onAddedSecurityCharacter();

    void onDeletedSecurityCharacter();
}
