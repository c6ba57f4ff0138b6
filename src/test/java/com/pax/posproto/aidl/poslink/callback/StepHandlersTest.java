/*
 * Drives the input-account and PIN-block step handlers through whole sessions, with the test
 * acting both as the caller, through a registered callback provider, and as the payment app,
 * through the message sender. The app side is played by calling onStateMessage and onStateResult,
 * which open and close states. The caller side answers each prompt with handle calls, whose
 * outgoing answers land in sent while every callback lands in log. The handlers are shared
 * singletons, so setUp registers the sender and provider before each test and tearDown unregisters
 * both. The assertions fix which answers go out and in what order, and when a handler refuses: no
 * sender, a version 0 peer, or a state that is not on top.
 */
package com.pax.posproto.aidl.poslink.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The step handlers as a caller uses them, with the test standing in for the payment app: it
 * reports states through the handlers' inbound side and reads the answers its message sender gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StepHandlersTest {

    /** What reached the caller's side, in order. */
    private final List<String> log = new ArrayList<>();
    /** What reached the payment app: "state:json" for answers, "area:state:json" for input areas. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Both handlers come from getInstance and so keep their sender and open states across tests;
     * tearDown's unregisterAll keeps one test's session out of the next.
     */
    private final InputAccountHandler account = InputAccountHandler.getInstance();
    private final GetPinBlockHandler pin = GetPinBlockHandler.getInstance();
    /**
     * Version the fake sender reports; missingSenderOrOldPeer sets it to 0 and re-registers the
     * sender to check that CVV bypass and float-view hide and resume are refused while input areas
     * still go out.
     */
    private int peerVersion = 1;

    private final AIDLCallback.MessageSender peer = new AIDLCallback.MessageSender() {
        @Override
        public int getVersionCode() {
            return peerVersion;
        }

        @Override
        public void send(String state, String json) {
            // Answers are recorded as state, colon, JSON, the exact form the expected lists in
            // inputAccountSession rebuild.
            sent.add(state + ":" + json);
        }

        @Override
        public boolean sendInputArea(String state, String json) {
            // The peer always accepts, so any false from sendInputArea in these tests comes from
            // the handler, not from delivery.
            sent.add("area:" + state + ":" + json);
            return true;
        }
    };

    /**
     * Builds a step callback whose outcome is logged under the given name, for example "expiry
     * fail E12 expired" for a result with code E12 and value expired.
     */
    private CurrentStepCallback step(String name) {
        return new CurrentStepCallback() {
            @Override
            public void onSuccess() {
                log.add(name + " ok");
            }

            @Override
            public void onFail(String code, String msg) {
                log.add(name + " fail " + code + " " + msg);
            }
        };
    }

    private final InputCardNumCallback cardNum = new InputCardNumCallback() {
        @Override
        public void onSuccess(String maskedPan) {
            log.add("pan " + maskedPan);
        }

        @Override
        public void onFail(String code, String msg) {
            log.add("pan fail " + code);
        }

        // Luhn outcomes are logged as the bare state name, such as STATE_INPUT_LUHN_CHECK_OK.
        @Override
        public void onLuhnCheckResults(String state) {
            log.add(state);
        }
    };

    private final EnterSecurityCallback security = new EnterSecurityCallback() {
        @Override
        public void onAddedSecurityCharacter() {
            log.add("char+");
        }

        @Override
        public void onDeletedSecurityCharacter() {
            log.add("char-");
        }
    };

    /** A caller that answers each prompt the way the wrapper's stage manager does. */
    private final InputAccountCallback caller = new InputAccountCallback() {
        @Override
        public void onInputAccountStart() {
            log.add("start");
            // Later INPUT_ACCOUNT messages that carry a value reach this listener instead of
            // onInputAccountStart, so only one "start" is logged per session.
            account.handleInputAccount(step("account"), event -> log.add("event " + event));
        }

        @Override
        public void onEnterExpiryDate() {
            account.handleInputExpiry("1227", step("expiry"));
        }

        @Override
        public void onEnterZip() {
            account.handleInputZip("94107", step("zip"));
        }

        @Override
        public void onEnterCVV() {
            // Logs whether bypass is offered before asking for it: with a version 1 peer this is
            // true and BY_PASS goes out; with version 0 it is false and this skip step never
            // reports, leaving one "cvv ok" in missingSenderOrOldPeer.
            log.add("cvv supported skip " + account.isSupportSkipInputCVV());
            account.skipInputCVV(step("cvv"));
        }

        @Override
        public void onSelectEMVApp(List<String> emvApps) {
            log.add("apps " + emvApps);
            // Picks the second offered app, so for ["VISA CREDIT", "VISA DEBIT"] the answer sent
            // is VISA DEBIT.
            account.handleSelectEMVApp(emvApps.get(1), step("app"));
        }

        @Override
        public void onProcessing(String code, String msg) {
            log.add("processing " + code + " " + msg);
            // The first STATE_PROCESSING message calls onProcessing; later ones in the same state
            // go to this update listener, giving "processing 1 Processing" then "update 2
            // Approved".
            account.handleProcessing((c, m) -> log.add("update " + c + " " + m), step("processing"));
        }

        @Override
        public void onWarnRemoveCard() {
            account.handleWarnRemoveCard(step("remove"));
        }
    };

    /**
     * Result JSON with the code as a string, unlike json0, which writes code as the number 0 as
     * the handlers' own answers do.
     */
    private static String json(String code, String value) {
        return "{\"code\":\"" + code + "\",\"value\":\"" + value + "\"}";
    }

    @Before
    public void setUp() {
        // The handlers reach the caller through this provider, so an INPUT_ACCOUNT message lands
        // in caller.onInputAccountStart and an ENTER_PIN message in the PIN callback below.
        CallbackRegister.setProvider(new CallbackRegister.Provider() {
            @Override
            public InputAccountCallback getInputAccountCallback() {
                return caller;
            }

            @Override
            public GetPINBlockCallback getPINBlockCallback() {
                // The PIN callback starts entry at once, so each ENTER_PIN gets fresh character
                // listeners and a new "pin" step, which is why the second session in
                // pinBlockSession still logs.
                return () -> pin.handleInputPinStart(new EnterPinCallBackExpand() {
                    @Override
                    public void onAddedPinCharacter() {
                        log.add("pin+");
                    }

                    @Override
                    public void onClearPin() {
                        log.add("pin clear");
                    }

                    @Override
                    public void onTouchPINPad() {
                        log.add("pin touch");
                    }
                }, step("pin"));
            }
        });
        // The same sender serves both handlers; missingSenderOrOldPeer shows that without one
        // nothing is reported or sent.
        account.register(peer);
        pin.register(peer);
    }

    @After
    public void tearDown() {
        account.unregisterAll();
        pin.unregisterAll();
        // Cleared after unregistering so no caller is left for the next test.
        CallbackRegister.setProvider(null);
    }

    @Test
    public void inputAccountSession() throws Exception {
        // The first INPUT_ACCOUNT opens the state and calls onInputAccountStart; the two messages
        // after it carry values and arrive as events.
        assertTrue(account.onStateMessage("INPUT_ACCOUNT", null));
        account.onStateMessage("INPUT_ACCOUNT", json("0", "FALLBACK_SWIPE"));
        account.onStateMessage("INPUT_ACCOUNT", json("0", "CLSS_LIGHT_STATUS_READY_FOR_TXN"));

        InputAreaParams area = new InputAreaParams();
        area.setWidth(300);
        area.setLeftImg(new byte[] {1, 2});
        // The area goes out as "area:INPUT_ACCOUNT:" plus JSON holding the state, the width and
        // leftImg in Base64, where bytes 1 and 2 become "AQI=".
        assertTrue(account.sendInputArea(area, security));
        account.onStateMessage("STATE_ADD_SECURITY_CHAR", null);
        account.onStateMessage("STATE_ADD_SECURITY_CHAR", null);
        account.onStateMessage("STATE_DELETE_SECURITY_CHAR", null);
        assertTrue(account.hideInputArea());
        assertTrue(account.resumeInputArea());
        // An empty card number is still sent as the INPUT_ACCOUNT answer, with value "".
        account.handleInputCardNum("", cardNum);
        account.onStateMessage("STATE_INPUT_LUHN_CHECK_OK", null);
        // The masked PAN is read from value2, so cardNum logs "pan 411111******1111".
        assertTrue(account.onStateResult("INPUT_ACCOUNT", "{\"code\":0,\"value2\":\"411111******1111\"}"));

        account.onStateMessage("EXP_DATE", null);
        // With EXP_DATE on top, an input area without a security listener is refused.
        assertFalse(account.sendInputArea(area));
        account.onStateResult("EXP_DATE", json("E12", "expired"));
        account.onStateMessage("ZIP_CODE", null);
        // A null result counts as success, giving "zip ok".
        account.onStateResult("ZIP_CODE", null);
        account.onStateMessage("VCODE", null);
        account.onStateResult("VCODE", null);
        account.onStateMessage("CHOOSE_EMV_APP", "{\"value\":[\"VISA CREDIT\",\"VISA DEBIT\"]}");
        account.onStateResult("CHOOSE_EMV_APP", null);
        account.onStateMessage("CHOOSE_LANGUAGE", null);
        // The caller has no language prompt, so the test answers directly; the answer carries an
        // empty value.
        account.handleSelectLanguage(step("language"));
        account.onStateResult("CHOOSE_LANGUAGE", null);
        account.onStateMessage("STATE_PROCESSING", json("1", "Processing"));
        account.onStateMessage("STATE_PROCESSING", json("2", "Approved"));
        account.onStateResult("STATE_PROCESSING", null);
        // The remove-card step sends no answer: the last entry in sent is the language answer, and
        // the A1 result reaches the step only as a failure.
        account.onStateMessage("WARN_REMOVE_CARD", null);
        account.onStateResult("WARN_REMOVE_CARD", json("A1", "timeout"));

        assertEquals(Arrays.asList("start", "event FALLBACK_SWIPE", "event CLSS_LIGHT_STATUS_READY_FOR_TXN",
                "char+", "char+", "char-", "STATE_INPUT_LUHN_CHECK_OK", "pan 411111******1111",
                "expiry fail E12 expired", "zip ok", "cvv supported skip true", "cvv ok",
                "apps [VISA CREDIT, VISA DEBIT]", "app ok", "language ok", "processing 1 Processing",
                "update 2 Approved", "processing ok", "remove fail A1 timeout"), log);

        // Entry 0 is the input area; the entries after it are the plain answers, checked in order
        // below.
        JSONObject areaJson = new JSONObject(sent.get(0).substring("area:INPUT_ACCOUNT:".length()));
        assertEquals("INPUT_ACCOUNT", areaJson.getString("state"));
        assertEquals(300, areaJson.getInt("width"));
        assertEquals("AQI=", areaJson.getString("leftImg"));
        assertEquals(Arrays.asList("INPUT_ACCOUNT:" + json0("HIDE_FLOATVIEW"),
                "INPUT_ACCOUNT:" + json0("RESUME_FLOATVIEW"), "INPUT_ACCOUNT:" + json0(""),
                "EXP_DATE:" + json0("1227"), "ZIP_CODE:" + json0("94107"), "VCODE:" + json0("BY_PASS"),
                "CHOOSE_EMV_APP:" + json0("VISA DEBIT"), "CHOOSE_LANGUAGE:" + json0("")),
                sent.subList(1, sent.size()));
    }

    private static String json0(String value) {
        return "{\"code\":0,\"value\":\"" + value + "\"}";
    }

    @Test
    public void pinBlockSession() {
        assertTrue(pin.onStateMessage("ENTER_PIN", null));
        pin.onStateMessage("ADD_PIN_CHAR", null);
        pin.onStateMessage("ADD_PIN_CHAR", null);
        pin.onStateMessage("CLEAR_PIN", null);
        pin.onStateMessage("RNIB_TOUCH", null);
        // A string code "0" also counts as success, like the numeric 0 used in
        // inputAccountSession.
        assertTrue(pin.onStateResult("ENTER_PIN", json("0", "")));
        // ENTER_PIN after a result starts a new session, whose failure carries the result's code
        // and value as message.
        pin.onStateMessage("ENTER_PIN", null);
        pin.onStateMessage("ADD_PIN_CHAR", null);
        pin.onStateResult("ENTER_PIN", json("100001", "PIN timeout"));

        assertEquals(Arrays.asList("pin+", "pin+", "pin clear", "pin touch", "pin ok", "pin+",
                "pin fail 100001 PIN timeout"), log);
    }

    @Test
    public void unregisterAllEndsTheSession() {
        account.onStateMessage("INPUT_ACCOUNT", null);
        account.sendInputArea(new InputAreaParams(), security);
        account.handleInputCardNum("4111111111111111", cardNum);
        pin.onStateMessage("ENTER_PIN", null);
        // Cleared so the assertions below see only what follows unregisterAll, which must be
        // nothing.
        log.clear();
        sent.clear();

        account.unregisterAll();
        pin.unregisterAll();

        // Every inbound message and result now returns false and no listener from before fires,
        // including the security and card-number ones registered above.
        assertFalse(account.onStateMessage("INPUT_ACCOUNT", json("0", "FALLBACK_SWIPE")));
        assertFalse(account.onStateMessage("STATE_ADD_SECURITY_CHAR", null));
        assertFalse(account.onStateMessage("STATE_INPUT_LUHN_CHECK_ERROR", null));
        assertFalse(account.onStateResult("INPUT_ACCOUNT", "{\"code\":0,\"value2\":\"4111\"}"));
        assertFalse(pin.onStateMessage("ADD_PIN_CHAR", null));
        assertFalse(pin.onStateResult("ENTER_PIN", null));
        account.handleInputCardNum("4111111111111111", cardNum);
        assertEquals(Arrays.asList(), log);
        assertEquals(Arrays.asList(), sent);
    }

    /** An answer goes out only for the state on top; results end only the state on top. */
    @Test
    public void stateAnsweredOnlyWhileOnTop() {
        // Answering before any state is open sends nothing, and this step never reports: "early
        // expiry" is absent from the final log.
        account.handleInputExpiry("1227", step("early expiry"));
        account.onStateMessage("INPUT_ACCOUNT", null);
        // STATE_PROCESSING now sits above INPUT_ACCOUNT, so the card number, area, resume and
        // INPUT_ACCOUNT result below are all refused.
        account.onStateMessage("STATE_PROCESSING", json("1", "Reading card"));
        account.handleInputCardNum("4111111111111111", cardNum);
        assertFalse(account.sendInputArea(new InputAreaParams(), security));
        assertFalse(account.resumeInputArea());
        assertFalse(account.onStateResult("INPUT_ACCOUNT", null));
        // An unknown state and a non-JSON payload return false, and the bad payload does not call
        // onInputAccountStart a second time.
        assertFalse(account.onStateMessage("NO_SUCH_STATE", null));
        assertFalse(account.onStateMessage("INPUT_ACCOUNT", "not json"));
        assertEquals(Arrays.asList(), sent);

        // Closing STATE_PROCESSING puts INPUT_ACCOUNT back on top, so the card number sent next
        // goes out.
        assertTrue(account.onStateResult("STATE_PROCESSING", null));
        // A one-off event opens nothing, so INPUT_ACCOUNT stays on top.
        account.onStateMessage("STATE_INPUT_LUHN_CHECK_ERROR", null);
        account.handleInputCardNum("4111111111111111", cardNum);
        assertEquals(Arrays.asList("INPUT_ACCOUNT:" + json0("4111111111111111")), sent);
        assertTrue(account.onStateResult("INPUT_ACCOUNT", json("C3", "declined")));
        assertEquals(Arrays.asList("start", "processing 1 Reading card", "processing ok",
                "STATE_INPUT_LUHN_CHECK_ERROR", "pan fail C3"), log);
    }

    /** No sender: nothing is reported or sent; a sender of version 0 gets no bypass or float-view control. */
    @Test
    public void missingSenderOrOldPeer() {
        // With no sender even opening a state fails, and CVV bypass is reported as unsupported.
        account.unregisterAll();
        assertFalse(account.onStateMessage("INPUT_ACCOUNT", null));
        assertFalse(account.isSupportSkipInputCVV());
        assertFalse(account.skipInputCVV(step("cvv")));
        assertFalse(account.sendInputArea(new InputAreaParams(), security));

        account.register(peer);
        account.onStateMessage("INPUT_ACCOUNT", null);
        // After register(null) the card number, area and hide calls below send nothing; sent stays
        // empty until the version 0 sender is registered.
        account.register(null);
        account.handleInputCardNum("4111111111111111", cardNum);
        assertFalse(account.sendInputArea(new InputAreaParams()));
        assertFalse(account.hideInputArea());

        peerVersion = 0;
        account.unregisterAll();
        account.register(peer);
        account.onStateMessage("VCODE", null);
        assertFalse(account.hideInputArea());
        assertFalse(account.resumeInputArea());
        // A version 0 peer still takes input areas; only hide and resume are refused.
        assertTrue(account.sendInputArea(new InputAreaParams()));
        account.handleInputCVV("123", step("cvv"));
        account.onStateResult("VCODE", null);
        // The two entries are the VCODE area and the typed CVV; the refused skip from onEnterCVV
        // sent nothing.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("area:VCODE:"));
        assertEquals("VCODE:" + json0("123"), sent.get(1));
        assertEquals(Arrays.asList("start", "cvv supported skip false", "cvv ok"), log);
    }
}
