package com.pax.posproto.aidl.poslink.callback;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.FatCurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the step handlers: the stack of states the payment app holds open, the step callback
 * the caller gave for each state, and the message sender through which the caller's answers go
 * back to the payment app.
 * <p>
 * Inbound side, called by whoever holds the message sender (the payment app).
 * Every message is code/value JSON as RequestPacker packs it ({"code":0,"value":"..."}); null or ""
 * stands for {}:
 * <ul>
 * <li>{@link #register(MessageSender)} starts a session; answers go to the sender.</li>
 * <li>{@link #onStateMessage(String, String)}: the payment app reports a state. Its step from
 * {@link #getStateMapStep()} runs: a state that waits for an answer is pushed first and then the
 * caller is told (InputAccountCallback / GetPINBlockCallback); a one-off event (PIN or security
 * character, Luhn result, format error) pushes nothing. A message for the state already on top is
 * a further message within it (card event in "value", new processing code/value).</li>
 * <li>{@link #onStateResult(String, String)}: the payment app ends the state on top; it is popped
 * and the step callback set for it gets onSuccess (code 0; a FatCurrentStepCallback gets the whole
 * JSON) or onFail(code, value).</li>
 * </ul>
 * Both return false when the message reached nothing: no session, a state with no step, a result
 * for a state not on top, or JSON that does not parse. {@link #unregisterAll()} ends the session.
 */
public abstract class AIDLCallback {

    /**
     * The payment app's side of a session: where the caller's answers go.
     */
    public interface MessageSender {
        /**
         * @return the version of the payment app; above 0 it takes "BY_PASS" for the CVV and the
         * float-view controls
         */
        int getVersionCode();

        /**
         * An answer of the caller for the state, as code/value JSON.
         */
        void send(String state, String json);

        /**
         * Shows the input area (a secure field) the JSON describes over the state's screen.
         *
         * @return false when the payment app did not take it
         */
        boolean sendInputArea(String state, String json);
    }

    protected final Stack<IOneStep.CurrentStateInfo> currentStateStack = new Stack<>();

    protected volatile MessageSender messageSender;

    private final Map<String, CurrentStepCallback> stepCallbacks = new ConcurrentHashMap<>();

    public abstract BaseAIDLCallback getAIDLCallback();

    /**
     * @return the step to run for each state the payment app may report
     */
    public abstract HashMap<String, IOneStep> getStateMapStep();

    /**
     * Starts a session with the payment app behind the sender. Null tells that the payment app is
     * gone: the open states stay, but nothing is sent or heard until a sender is registered again.
     */
    public void register(MessageSender sender) {
        this.messageSender = sender;
    }

    /**
     * The payment app reports a state; see the class comment.
     *
     * @return true when a step ran
     */
    public boolean onStateMessage(String state, String json) {
        JSONObject data = parse(json);
        IOneStep step = getStateMapStep().get(state);
        if (messageSender == null || step == null || data == null) {
            CommLog.v("state message reached nothing:" + state);
            return false;
        }
        synchronized (currentStateStack) {
            if (!currentStateStack.isEmpty() && currentStateStack.peek().getState().equals(state)) {
                step.onUpdate(state, data);
                return true;
            }
            IOneStep.CurrentStateInfo info = step.getStateInfo(state);
            if (info != null) {
                currentStateStack.push(info);
            }
        }
        step.onStart(state, data, getAIDLCallback());
        return true;
    }

    /**
     * The payment app ends the state on top; see the class comment.
     *
     * @return true when the state was on top and has been popped
     */
    public boolean onStateResult(String state, String json) {
        JSONObject data = parse(json);
        if (messageSender == null || data == null) {
            return false;
        }
        synchronized (currentStateStack) {
            if (currentStateStack.isEmpty() || !currentStateStack.peek().getState().equals(state)) {
                CommLog.v("result for a state not on top:" + state);
                return false;
            }
            currentStateStack.pop();
        }
        CurrentStepCallback callback = stepCallbacks.remove(state);
        if (callback != null) {
            String code = data.optString("code", "0");
            if (!"0".equals(code)) {
                callback.onFail(code, data.optString("value"));
            } else if (callback instanceof FatCurrentStepCallback) {
                ((FatCurrentStepCallback) callback).onSuccess(data);
            } else {
                callback.onSuccess();
            }
        }
        return true;
    }

    /**
     * Sets the callback told when the payment app ends the state; it replaces an earlier one.
     */
    protected void setCurrentStepCallback(String state, CurrentStepCallback stepCallback) {
        if (stepCallback == null) {
            stepCallbacks.remove(state);
        } else {
            stepCallbacks.put(state, stepCallback);
        }
    }

    /**
     * Ends the session: the sender, the open states and the step callbacks are dropped, so later
     * messages reach nothing until the next {@link #register(MessageSender)}.
     */
    public void unregisterAll() {
        messageSender = null;
        synchronized (currentStateStack) {
            currentStateStack.clear();
        }
        stepCallbacks.clear();
    }

    private static JSONObject parse(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            CommLog.v("not JSON:" + json);
            return null;
        }
    }
}
