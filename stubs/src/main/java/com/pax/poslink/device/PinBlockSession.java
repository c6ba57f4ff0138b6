/*
 * Stand-in part of the terminal stand-in: its payment app's PIN block session. The request's
 * account number must be the last read account (masked or in clear) or a clear account number;
 * the PIN entered through PinSession becomes an ISO format 0 PIN block under the request's key
 * slot, with its KSN. A bypassed PIN gives an empty block.
 */
package com.pax.poslink.device;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import java.util.LinkedHashMap;
import java.util.Map;

final class PinBlockSession extends PinSession {

    private String pan;

    PinBlockSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        super(terminal, request, steps, host);
    }

    @Override
    void start() {
        String account = request.getOrDefault("AccountNumber", "");
        CardRead read = terminal.lastRead();
        if (read != null && (read.pan.equals(account) || CardRead.mask(read.pan).equals(account))) {
            pan = read.pan;
        } else if (Hex.digits(account) && account.length() >= 12) {
            pan = account;
        } else {
            finish(ResultCode.ACCOUNT_MISMATCH, null);
            return;
        }
        askPin();
    }

    @Override
    void pinEntered(String pin) {
        String[] block = pin == null ? new String[] {"", ""}
                : terminal.keys().pinBlock(request.getOrDefault("KeySlot", "2"), pin, pan);
        if (block == null) {
            finish(ResultCode.NOT_SUPPORTED, null);
            return;
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("PinBlock", block[0]);
        out.put("KSN", block[1]);
        finish(ResultCode.OK, out);
    }
}
