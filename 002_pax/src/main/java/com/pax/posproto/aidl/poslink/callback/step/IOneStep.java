package com.pax.posproto.aidl.poslink.callback.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;

import org.json.JSONObject;

/**
 * The work done for one state the payment app reports. A step either opens a state that stays on
 * the handler's state stack until the payment app ends it (it returns a CurrentStateInfo from
 * {@link #getStateInfo}), or is a one-off event that opens nothing (the default).
 */
public interface IOneStep {

    /**
     * @return the state to push before {@link #onStart} runs, or null for a one-off event
     */
    default CurrentStateInfo getStateInfo(String state) {
        return null;
    }

    /**
     * Runs for the message that opens the state (or for the one message of an event).
     *
     * @param data     the message's code/value JSON, empty when it carried none
     * @param callback the handler's caller callback, null when its provider has none
     */
    void onStart(String state, JSONObject data, BaseAIDLCallback callback);

    /**
     * Runs for a further message of the state while it is on top of the stack (a card event, a new
     * processing text). Most states take none.
     */
    default void onUpdate(String state, JSONObject data) {
    }

    /**
     * A state the payment app holds open, and whether an input area may be shown over it.
     */
    final class CurrentStateInfo {
        private final String state;
        private final boolean canSendArea;

        public CurrentStateInfo(String state, boolean canSendArea) {
            this.state = state;
            this.canSendArea = canSendArea;
        }

        public String getState() {
            return state;
        }

        public boolean canSendArea() {
            return canSendArea;
        }
    }
}
