/*
 * Stand-in part of the terminal stand-in: its payment app's card removal session. With a card in
 * the chip slot it shows the request's two message lines and raises WARN_REMOVE_CARD until the
 * card is taken out; with none it ends at once.
 */
package com.pax.poslink.device;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import java.util.Map;

final class RemovalSession extends CardSession {

    private static final String WARN_REMOVE_CARD = "WARN_REMOVE_CARD";

    private boolean warning;

    RemovalSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        super(terminal, request, steps, host);
    }

    @Override
    void start() {
        if (terminal.reader().inserted() == null) {
            finish(ResultCode.OK, null);
            return;
        }
        warning = true;
        String text = (request.getOrDefault("Message1", "") + " " + request.getOrDefault("Message2", "")).trim();
        raise(WARN_REMOVE_CARD, json("0", text));
    }

    @Override
    void cardRemoved() {
        if (warning) {
            warning = false;
            end(WARN_REMOVE_CARD, "0", "", null);
            finish(ResultCode.OK, null);
        }
    }
}
