/*
 * Stand-in part of the terminal stand-in: PIN entry on its PIN pad within a session (ENTER_PIN).
 * Each digit raises ADD_PIN_CHAR, delete wipes the PIN and raises CLEAR_PIN, a touch on the
 * accessibility pad (PinpadType "2") raises RNIB_TOUCH; enter ends the state with a PIN of 4 to 12
 * digits, or with none where the request allows bypassing the PIN. A shorter PIN fails the state,
 * which is opened again.
 */
package com.pax.poslink.device;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import java.util.Map;

abstract class PinSession extends CardSession {

    private static final String ENTER_PIN = "ENTER_PIN";

    private final StringBuilder pin = new StringBuilder();
    private boolean entering;

    PinSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        super(terminal, request, steps, host);
    }

    final void askPin() {
        pin.setLength(0);
        entering = true;
        raise(ENTER_PIN);
    }

    /** The PIN entered, or null when it was bypassed. */
    abstract void pinEntered(String pin);

    private boolean bypassAllowed() {
        String flag = request.get("PinBypassFlag");
        return flag != null && !flag.isEmpty() && !"0".equals(flag);
    }

    @Override
    final void key(char key) {
        if (!entering) {
            return;
        }
        if (Character.isDigit(key)) {
            if (pin.length() < 12) {
                pin.append(key);
                raise("ADD_PIN_CHAR");
            }
        } else if (key == Keypad.DELETE) {
            if (pin.length() > 0) {
                pin.setLength(0);
                raise("CLEAR_PIN");
            }
        } else if (key == Keypad.TOUCH) {
            if ("2".equals(request.get("PinpadType"))) {
                raise("RNIB_TOUCH");
            }
        } else if (pin.length() == 0 && bypassAllowed()) {
            entering = false;
            end(ENTER_PIN, "0", "", null);
            pinEntered(null);
        } else if (pin.length() < 4) {
            fail(ENTER_PIN, "PIN TOO SHORT");
            askPin();
        } else {
            entering = false;
            end(ENTER_PIN, "0", "", null);
            pinEntered(pin.toString());
        }
    }
}
