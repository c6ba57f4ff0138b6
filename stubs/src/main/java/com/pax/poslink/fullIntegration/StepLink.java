/*
 * Replacement part of the terminal library (which is not available): the library end of one card
 * session with the terminal's payment app (the terminal stand-in, CardSessions). When the payment
 * app takes the session, the project's step handler (002's InputAccountHandler or
 * GetPinBlockHandler) starts afresh and hands the caller's callback to the steps the payment app's
 * states run (through CallbackRegister); when the session ends, the handler is ended and the answer
 * fields go to the session's finish.
 */
package com.pax.poslink.fullIntegration;

import com.pax.poslink.device.CardSessions;
import com.pax.poslink.device.Terminal;
import com.pax.posproto.aidl.poslink.callback.AIDLCallback;
import com.pax.posproto.aidl.poslink.callback.CallbackRegister;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;

import java.util.Map;
import java.util.function.Consumer;

final class StepLink implements CardSessions.Host {

    private static volatile InputAccountCallback accountCallback;
    private static volatile GetPINBlockCallback pinCallback;

    private static final CallbackRegister.Provider PROVIDER = new CallbackRegister.Provider() {
        @Override
        public InputAccountCallback getInputAccountCallback() {
            return accountCallback;
        }

        @Override
        public GetPINBlockCallback getPINBlockCallback() {
            return pinCallback;
        }
    };

    private final AIDLCallback steps;
    private final InputAccountCallback account;
    private final GetPINBlockCallback pin;
    private final Consumer<Map<String, String>> finish;
    private boolean open;

    private StepLink(AIDLCallback steps, InputAccountCallback account, GetPINBlockCallback pin,
                     Consumer<Map<String, String>> finish) {
        this.steps = steps;
        this.account = account;
        this.pin = pin;
        this.finish = finish;
    }

    static StepLink account(AIDLCallback steps, InputAccountCallback callback, Consumer<Map<String, String>> finish) {
        return new StepLink(steps, callback, null, finish);
    }

    static StepLink pin(AIDLCallback steps, GetPINBlockCallback callback, Consumer<Map<String, String>> finish) {
        return new StepLink(steps, null, callback, finish);
    }

    static CardSessions terminal() {
        return Terminal.current().part(CardSessions.class);
    }

    @Override
    public void opened() {
        steps.unregisterAll();
        if (account != null) {
            accountCallback = account;
        }
        if (pin != null) {
            pinCallback = pin;
        }
        CallbackRegister.setProvider(PROVIDER);
        open = true;
    }

    @Override
    public void closed(Map<String, String> answer) {
        if (open) {
            open = false;
            steps.unregisterAll();
            if (account != null && accountCallback == account) {
                accountCallback = null;
            }
            if (pin != null && pinCallback == pin) {
                pinCallback = null;
            }
        }
        finish.accept(answer);
    }

    /** Puts a request value under its field name; unset values are left out. */
    static void put(Map<String, String> fields, String name, Object value) {
        if (value != null) {
            fields.put(name, String.valueOf(value));
        }
    }

    /** An answer value, "" when the terminal gave none. */
    static String value(Map<String, String> answer, String name) {
        String value = answer.get(name);
        return value == null ? "" : value;
    }
}
