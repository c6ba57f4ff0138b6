/*
 * Stand-in part of the terminal stand-in: one card session of its payment app (account input,
 * authorization, PIN block, card removal). It takes the library's request, reports its states
 * through the step handler's inbound side (AIDLCallback.onStateMessage / onStateResult), takes the
 * app's answers as the handler's message sender, takes the card reader's and keypad's input, and
 * ends with the answer fields handed to the library. It runs on the main looper; a session that
 * gets nothing within its time ends with TIMEOUT, an aborted one with ABORTED.
 */
package com.pax.poslink.device;

import android.os.Handler;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class CardSession implements AIDLCallback.MessageSender {

    final CardSessions terminal;
    final Map<String, String> request;
    private final AIDLCallback steps;
    private final CardSessions.Host host;
    private final Handler handler;
    private final Runnable timeout = () -> finish(ResultCode.TIMEOUT, null);
    private boolean finished;

    CardSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        this.terminal = terminal;
        this.request = request;
        this.steps = steps;
        this.host = host;
        this.handler = terminal.handler;
    }

    final void begin(long timeoutMillis) {
        host.opened();
        steps.register(this);
        handler.postDelayed(timeout, timeoutMillis);
        start();
    }

    /** Ends a session that never began. */
    final void refuse(String code) {
        finished = true;
        host.closed(result(code, null));
    }

    abstract void start();

    /** An answer of the app for a state. */
    void answer(String state, JSONObject json) {
    }

    void card(CardReader.Entry entry, Card card) {
    }

    void cardRemoved() {
    }

    void key(char key) {
    }

    /** Whether a secure field may be shown over the state now. */
    boolean area(String state) {
        return false;
    }

    final boolean finished() {
        return finished;
    }

    final void raise(String state, JSONObject data) {
        if (!finished) {
            steps.onStateMessage(state, data == null ? "" : data.toString());
        }
    }

    final void raise(String state) {
        raise(state, null);
    }

    /** A further message within the state on top: its value. */
    final void update(String state, String code, String value) {
        raise(state, json(code, value));
    }

    /** Ends the state on top: code "0" for success. */
    final void end(String state, String code, String value, String value2) {
        JSONObject json = json(code, value);
        try {
            json.put("value2", value2 == null ? "" : value2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!finished) {
            steps.onStateResult(state, json.toString());
        }
    }

    final void fail(String state, String text) {
        end(state, ResultCode.INPUT_ERROR, text, null);
    }

    final void finish(String code, Map<String, String> fields) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        terminal.ended(this);
        host.closed(result(code, fields));
    }

    final void abort() {
        finish(ResultCode.ABORTED, null);
    }

    private static Map<String, String> result(String code, Map<String, String> fields) {
        Map<String, String> answer = new LinkedHashMap<>();
        if (fields != null) {
            answer.putAll(fields);
        }
        answer.put("ResultCode", code);
        answer.put("ResultTxt", ResultCode.text(code));
        return answer;
    }

    static JSONObject json(String code, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    final boolean flag(String name) {
        return "1".equals(request.get(name));
    }

    @Override
    public int getVersionCode() {
        return terminal.versionCode();
    }

    @Override
    public void send(String state, String json) {
        handler.post(() -> {
            if (!finished) {
                try {
                    answer(state, new JSONObject(json));
                } catch (JSONException e) {
                    answer(state, new JSONObject());
                }
            }
        });
    }

    @Override
    public boolean sendInputArea(String state, String json) {
        return !finished && area(state);
    }
}
