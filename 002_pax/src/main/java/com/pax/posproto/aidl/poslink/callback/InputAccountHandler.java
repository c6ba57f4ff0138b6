/*
 * Drives account entry as one shared handler. Each handle call registers a step callback with the
 * base class under a state name; for entry states it also packs the user's value as a code-0
 * result JSON and sends it for that state. Sends go through sendStateMessage, which passes a
 * message on only while that state is on top of currentStateStack, so a reply for a state already
 * left is dropped. getStateMapStep maps incoming state names to step objects whose forwarders read
 * the listener fields at event time. unregisterAll clears those fields and the cached
 * InputAccountCallback. The CVV bypass and the resume and hide of the input area are gated on a
 * sender whose version code is above zero, and they report false when that check fails.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputAccountStart;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputArea;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputCVV;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputExpiry;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputZip;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleProcessing;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleSelectEMVApp;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleSelectLanguage;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleWarnRemoveCard;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.AddedSecurityCharStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.DeletedSecurityCharStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterCVVStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterExpiryStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterZipStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputAccountRemoveCardStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputAccountStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputFormatStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.LuhnCheckResultStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.ProcessingStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.SelectEMVAIDStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.SelectLanguageStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.FatCurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;
import com.pax.posproto.aidl.poslink.callback.utils.RequestPacker;

import java.util.HashMap;

import org.json.JSONObject;

public class InputAccountHandler extends AIDLCallback implements
        HandleInputAccountStart, HandleInputExpiry, HandleInputZip, HandleInputCVV, HandleSelectEMVApp, HandleProcessing, HandleWarnRemoveCard,
        HandleSelectLanguage, HandleInputArea {

    /**
     * Volatile for the double-checked creation in getInstance; the inner null check under the lock
     * stops two racing threads from each making an instance.
     */
    private static volatile InputAccountHandler instance;

    public static InputAccountHandler getInstance() {
        if (instance == null) {
            synchronized (InputAccountHandler.class) {
                if (instance == null) {
                    instance = new InputAccountHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleInputAccount(CurrentStepCallback stepCallback, CardEventListener cardEventListener) {
        // Read by the INPUT_ACCOUNT and STATE_INPUT_FORMAT_ERROR forwarders in getStateMapStep
        // each time a card event comes in.
        this.cardEventListener = cardEventListener;
        CommLog.v("handleInputAccount");
        // This only registers the step callback; nothing is sent here.
        setCurrentStepCallback("INPUT_ACCOUNT", stepCallback);
    }

    @Override
    public void handleInputCardNum(String cardNo, InputCardNumCallback callback) {
        CommLog.v("handleInputCardNum");
        // Kept so the Luhn check states in getStateMapStep can report to this caller while the
        // number is being checked.
        this.inputCardNumCallback = callback;
        // Adapts the caller's two-outcome callback into a step callback, so an INPUT_ACCOUNT
        // result reaches the caller either as a masked number or as a failure code and message.
        CurrentStepCallback stepCallback = new FatCurrentStepCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The masked card number comes back under the key value2. optString gives an empty
                // string when that key is absent, so the caller never gets null.
                String maskedNo = jsonObject.optString("value2");
                callback.onSuccess(maskedNo);
            }

            @Override
            public void onFail(String code, String msg) {
                callback.onFail(code, msg);
            }

        };
        // Replaces any callback set by handleInputAccount, so later INPUT_ACCOUNT results go to
        // this wrapper; it is set before the number is sent.
        setCurrentStepCallback("INPUT_ACCOUNT", stepCallback);
        // Result code 0 with the typed card number as its value, packed by RequestPacker into the
        // code/value JSON.
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, cardNo));
        sendStateMessage(json, "INPUT_ACCOUNT");
    }

    @Override
    public void handleInputExpiry(String expiryNo, CurrentStepCallback stepCallback) {
        CommLog.v("handleInputExpiry");
        setCurrentStepCallback("EXP_DATE", stepCallback);
        // Sent only if EXP_DATE is the top state; if the top is, say, ZIP_CODE, the expiry value
        // is dropped silently.
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, expiryNo));
        sendStateMessage(json, "EXP_DATE");
    }

    @Override
    public void handleInputZip(String zipcode, CurrentStepCallback stepCallback) {
        CommLog.v("handleInputZip");
        setCurrentStepCallback("ZIP_CODE", stepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, zipcode));
        sendStateMessage(json, "ZIP_CODE");
    }

    @Override
    public void handleInputCVV(String cvv, CurrentStepCallback stepCallback) {
        CommLog.v("handleInputCVV");
        setCurrentStepCallback("VCODE", stepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, cvv));
        sendStateMessage(json, "VCODE");
    }

    @Override
    public boolean skipInputCVV(CurrentStepCallback stepCallback) {
        CommLog.v("skipInputCVV");
        setCurrentStepCallback("VCODE", stepCallback);
        // The bypass needs a sender reporting a version code above zero. With version 0 or no
        // sender, nothing is sent and false comes back, though the VCODE step callback has already
        // been replaced.
        if(messageSender != null && messageSender.getVersionCode()>0){
            // Sends BY_PASS as the VCODE value in place of digits. True is returned even when
            // sendStateMessage drops it because VCODE is not on top.
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, "BY_PASS"));
            sendStateMessage(json, "VCODE");
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportSkipInputCVV() {
        // Uses the same gate as skipInputCVV, so true here means skipInputCVV will try to send the
        // bypass.
        if(messageSender != null && messageSender.getVersionCode()>0){
            return true;
        }
        return false;
    }

    @Override
    public void handleSelectEMVApp(String emvApp, CurrentStepCallback stepCallback) {
        CommLog.v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", stepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, emvApp));
        sendStateMessage(json, "CHOOSE_EMV_APP");
    }

    @Override
    public void handleProcessing(ProcessingMessageUpdateCallback messageUpdateCallback, CurrentStepCallback stepCallback) {
        this.processingMessageUpdateCallback = messageUpdateCallback;
        CommLog.v("handleProcessing");
        // Like handleInputAccount, this only records the callback; updates come in through the
        // STATE_PROCESSING forwarder.
        setCurrentStepCallback("STATE_PROCESSING", stepCallback);
    }

    @Override
    public void handleWarnRemoveCard(CurrentStepCallback stepCallback) {
        CommLog.v("handleWarnRemoveCard");
        setCurrentStepCallback("WARN_REMOVE_CARD", stepCallback);
    }

    @Override
    public void handleSelectLanguage(CurrentStepCallback stepCallback) {
        CommLog.v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", stepCallback);

        // Replies under CHOOSE_LANGUAGE with code 0 and no value text.
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, ""));
        sendStateMessage(json, "CHOOSE_LANGUAGE");
    }

    @Override
    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallback callback) {
        // Stored even when the send below fails and returns false; the security-character
        // forwarders read it later.
        this.enterSecurityCallback = callback;
        return sendInputArea(params);
    }

    public boolean sendInputArea(InputAreaParams params) {
        // With no current state there is no area to show, so the answer is false.
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        // Unlike resumeInputArea and hideInputArea, this path has no version-code check. It needs
        // only a sender and a top state that allows an area, and it returns whatever the sender's
        // sendInputArea returns.
        if (messageSender != null && currentStateInfo.canSendArea()) {
            // The area JSON is built from params together with the top state, and it is sent under
            // that same state name.
            return messageSender.sendInputArea(currentStateInfo.getState(), RequestPacker.packInputAreaJson(params, currentStateInfo.getState()));
        } else {
            return false;
        }
    }

    @Override
    public boolean resumeInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        // Needs a top state that allows an area and a sender with a version code above zero;
        // otherwise the answer is false and nothing is sent.
        if (messageSender != null && currentStateInfo.canSendArea() && messageSender.getVersionCode()>0) {
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, "RESUME_FLOATVIEW"));
            // Uses the top state's own name, so the top-of-stack check in sendStateMessage passes
            // here.
            sendStateMessage(json, currentStateInfo.getState());
            return true;
        }
        return false;
    }

    @Override
    public boolean hideInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
        // Same gate as resumeInputArea; only the value differs, HIDE_FLOATVIEW in place of
        // RESUME_FLOATVIEW.
        if (messageSender != null && currentStateInfo.canSendArea() && messageSender.getVersionCode()>0) {
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult(0, "HIDE_FLOATVIEW"));
            sendStateMessage(json, currentStateInfo.getState());
            return true;
        }
        return false;
    }

    @Override
    public void unregisterAll() {
        super.unregisterAll();
        cardEventListener = null;
        // Clearing the cached callback makes the next getAIDLCallback fetch a fresh one from
        // CallbackRegister's provider. The listener fields become null, which the forwarders in
        // getStateMapStep treat as no listener.
        inputAccountCallback = null;
        inputCardNumCallback = null;
        enterSecurityCallback = null;
        processingMessageUpdateCallback = null;
    }

    /**
     * Filled lazily by getAIDLCallback.
     */
    private InputAccountCallback inputAccountCallback;
    /**
     * Set by handleInputCardNum; only the Luhn check forwarders read it.
     */
    private InputCardNumCallback inputCardNumCallback;

    @Override
    public BaseAIDLCallback getAIDLCallback() {
        if (inputAccountCallback == null) {
            inputAccountCallback = CallbackRegister.getProvider().getInputAccountCallback();
        }
        return inputAccountCallback;
    }

    @Override
    public HashMap<String, IOneStep> getStateMapStep() {
        // Builds a new map on every call, filled by the initializer block of an anonymous HashMap
        // subclass. The keys are the state names used by the handle methods above. Each forwarder
        // reads its listener field at event time and does nothing when it is null.
        return new HashMap<String, IOneStep>() {{
            put("INPUT_ACCOUNT", new InputAccountStep(new CardEventListener() {
                @Override
                public void onEvent(String event) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(event);
                    }
                }
            }));
            put("EXP_DATE", new EnterExpiryStep());
            put("ZIP_CODE", new EnterZipStep());
            put("VCODE", new EnterCVVStep());
            put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
            put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
            put("STATE_PROCESSING", new ProcessingStep(new ProcessingMessageUpdateCallback() {
                @Override
                public void onUpdate(String code, String message) {
                    if (processingMessageUpdateCallback != null) {
                        processingMessageUpdateCallback.onUpdate(code, message);
                    }
                }
            }));
            put("CHOOSE_LANGUAGE", new SelectLanguageStep());
            // Each security-character wrapper forwards only its own event: this one passes
            // additions on and ignores deletions, and the STATE_DELETE_SECURITY_CHAR wrapper does
            // the reverse.
            put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new EnterSecurityCallback() {
                @Override
                public void onAddedSecurityCharacter() {
                    if (enterSecurityCallback != null) {
                        enterSecurityCallback.onAddedSecurityCharacter();
                    }
                }

                @Override
                public void onDeletedSecurityCharacter() {
                }
            }));
            put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new EnterSecurityCallback() {
                @Override
                public void onAddedSecurityCharacter() {
                }

                @Override
                public void onDeletedSecurityCharacter() {
                    if (enterSecurityCallback != null) {
                        enterSecurityCallback.onDeletedSecurityCharacter();
                    }
                }
            }));
            // Format errors go to the same card event listener as INPUT_ACCOUNT events.
            put("STATE_INPUT_FORMAT_ERROR", new InputFormatStep(new CardEventListener() {
                @Override
                public void onEvent(String event) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(event);
                    }
                }
            }));
            // The OK and ERROR states use wrappers of the same shape. Only onLuhnCheckResults is
            // forwarded, and the state string is passed through, so the listener tells OK from
            // ERROR by that value. onSuccess and onFail stay empty; the card number result comes
            // through the INPUT_ACCOUNT step callback set in handleInputCardNum.
            put("STATE_INPUT_LUHN_CHECK_OK", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String maskedPan) {

                }

                @Override
                public void onFail(String code, String msg) {

                }

                @Override
                public void onLuhnCheckResults(String state) {
                    CommLog.v("onLuhnCheckResults:" + state);
                    if (inputCardNumCallback != null) {
                        inputCardNumCallback.onLuhnCheckResults(state);
                    }
                }
            }));
            put("STATE_INPUT_LUHN_CHECK_ERROR", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String maskedPan) {

                }

                @Override
                public void onFail(String code, String msg) {

                }

                @Override
                public void onLuhnCheckResults(String state) {
                    CommLog.v("onLuhnCheckResults:" + state);
                    if (inputCardNumCallback != null) {
                        inputCardNumCallback.onLuhnCheckResults(state);
                    }
                }
            }));

        }};
    }

    /**
     * Written by handleInputAccount, handleProcessing and sendInputArea, cleared by unregisterAll,
     * and read by the forwarders in getStateMapStep.
     */
    private CardEventListener cardEventListener;
    private ProcessingMessageUpdateCallback processingMessageUpdateCallback;
    private EnterSecurityCallback enterSecurityCallback;

    // Sends the message only while the given state is the one on top of the state stack and a
    // message sender is there.
    private void sendStateMessage(String json, String state) {
        // Messages for a state no longer on top, or with no sender, are dropped without error.
        if (currentStateStack.isEmpty()) {
            return;
        }
        // Example: a call with EXP_DATE while the top state is VCODE fails the equals check, so
        // the message is not sent.
        String currentState = currentStateStack.peek().getState();
        if (state.equals(currentState) && this.messageSender != null) {
            this.messageSender.send(state, json);
        }
    }
}
