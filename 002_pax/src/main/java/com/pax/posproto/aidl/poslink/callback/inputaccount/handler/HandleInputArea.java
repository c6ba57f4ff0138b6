/*
 * Shows, resumes or hides the secure input area; typed and deleted characters are reported through
 * the EnterSecurityCallback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;

public interface HandleInputArea {
    boolean sendInputArea(InputAreaParams params, EnterSecurityCallback callback);

    boolean resumeInputArea();

    boolean hideInputArea();
}
