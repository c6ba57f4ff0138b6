/*
 * Acts as one shared handler for PIN block entry: it fetches the PIN block callback from the
 * registered provider on first use and builds the table that maps incoming state names to step
 * objects. handleInputPinStart stores the caller's EnterPinCallBack and registers a step callback
 * for ENTER_PIN with the base class. The step objects built in getStateMapStep call back through
 * that stored field, so key, clear and touch events reach whatever listener is current at the
 * time. unregisterAll drops both the cached callback and the listener, after which the step
 * wrappers forward nothing.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.handler.HandleInputPinStart;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.AddedPinCharacterStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.ClearPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.GetPINBlockEnterPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.TouchPinStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import java.util.HashMap;

public class GetPinBlockHandler extends AIDLCallback implements HandleInputPinStart {

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GetPinBlockHandler instance;

    public static GetPinBlockHandler getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (GetPinBlockHandler.class) {
                if (instance == null) {
                    instance = new GetPinBlockHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Cached on the first getAIDLCallback call and cleared by unregisterAll, so the next request
     * fetches it from the provider again.
     */
    private GetPINBlockCallback pinBlockCallback;

    @Override
    public void unregisterAll() {
        super.unregisterAll();
        pinBlockCallback = null;
        enterPinCallBack = null;
    }

    @Override
    public BaseAIDLCallback getAIDLCallback() {
        if (pinBlockCallback == null) {
            pinBlockCallback = CallbackRegister.getProvider().getPINBlockCallback();
        }
        return pinBlockCallback;
    }

    @Override
    public HashMap<String, IOneStep> getStateMapStep() {
        // Builds a new map on every call, filled by the initializer block of an anonymous HashMap
        // subclass. Each wrapper reads enterPinCallBack when an event arrives, not when the map is
        // built, so a listener set later by handleInputPinStart is still reached, and a null
        // listener turns the event into a no-op.
        return new HashMap<String, IOneStep>() {{
            put("ENTER_PIN", new GetPINBlockEnterPinStep());
            // ADD_PIN_CHAR and CLEAR_PIN get forwarders of the same shape; each passes both events
            // on, so the step object picks which one reaches the listener.
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onClearPin();
                    }
                }
            }));
            put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (enterPinCallBack != null) {
                        enterPinCallBack.onClearPin();
                    }
                }
            }));
            put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                @Override
                public void onTouched() {
                    // Touch events reach only listeners that implement EnterPinCallBackExpand; a
                    // plain EnterPinCallBack never hears them.
                    if (enterPinCallBack != null && enterPinCallBack instanceof EnterPinCallBackExpand) {
                        ((EnterPinCallBackExpand) enterPinCallBack).onTouchPINPad();
                    }
                }
            }));
        }};
    }

    /**
     * Listener for the PIN entry in progress; each handleInputPinStart call replaces it.
     */
    private EnterPinCallBack enterPinCallBack;

    @Override
    public void handleInputPinStart(EnterPinCallBack enterPinCallBack, CurrentStepCallback stepCallback) {
        // Stored before the step callback is registered, so the forwarders already see this
        // listener once ENTER_PIN is under way.
        this.enterPinCallBack = enterPinCallBack;
        setCurrentStepCallback("ENTER_PIN", stepCallback);
    }
}
