/*
 * Tests keyed card entry through the MOTO and EBT interactions from PosLinkApiWrapper. Digits
 * typed into secure fields reach the watcher, each step reports through a step callback, and the
 * session ends in a finish callback. The tests also cover the rules across sessions: a new
 * interaction ends one that is still waiting, the abort calls end sessions, a session times out
 * between 119 and 121 seconds, and bad keyed values are refused and asked for again. All callbacks
 * write to the events and results lists in the base class.
 */
package io.mpos.accessories.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.mpos.accessories.pax.poslink.api.PosLinkEbtFinishCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteraction;
import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteractionCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkEbtStepCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkMotoFinishCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteraction;
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteractionCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher;
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkDetectCardHandler;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface;
import io.mpos.accessories.pax.poslink.api.model.PosLinkDetectCardResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkEbtCardDetails;
import io.mpos.accessories.pax.poslink.api.model.PosLinkMotoCardDetails;
import io.mpos.accessories.pax.poslink.api.model.PosLinkScreenCoordinates;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType;
import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType;
import io.mpos.accessories.pax.poslink.obfuscated.InputAccountEbtInteraction;

import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.os.Looper;

/** Keyed card entry (MOTO, gift, EBT), aborts and the rules of the sessions, through PosLinkApiWrapper. */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest extends CardTerminalTestBase {

    /**
     * One rectangle is used for every secure field in these tests.
     */
    private static final PosLinkScreenCoordinates FIELD = new PosLinkScreenCoordinates(20, 300, 440, 80);

    /**
     * Each secure-field keystroke adds "+" and each delete adds "-", so the count of "+" equals
     * the number of digits typed.
     */
    private final PosLinkMotoSecureInputWatcher watcher = new PosLinkMotoSecureInputWatcher() {
        @Override
        public void onAddedSecurityCharacter() {
            events.add("+");
        }

        @Override
        public void onDeletedSecurityCharacter() {
            events.add("-");
        }
    };

    private final PosLinkMotoInteractionCallback stages = new PosLinkMotoInteractionCallback() {
        @Override
        public void onInputAccountStart() {
            events.add("start");
        }

        @Override
        public void onEnterExpiryDate() {
            events.add("expiry");
        }

        @Override
        public void onEnterZip() {
            events.add("zip");
        }

        @Override
        public void onEnterCVV() {
            events.add("cvv");
        }

        @Override
        public void onSelectEMVApp(List<String> apps) {
            events.add("apps");
        }

        @Override
        public void onProcessing(String code, String msg) {
            events.add("processing");
        }

        @Override
        public void onWarnRemoveCard() {
            events.add("remove card");
        }
    };

    /**
     * results receives either the final card details or the text "aborted", which lets abort and
     * timeout tests count endings.
     */
    private final PosLinkMotoFinishCallback finish = new PosLinkMotoFinishCallback() {
        @Override
        public void onFinish(PosLinkMotoCardDetails result) {
            results.add(result);
        }

        @Override
        public void onAborted() {
            results.add("aborted");
        }
    };

    /**
     * A step that succeeds with Unit prints as "kotlin.Unit", which is why the expected lists
     * contain that text.
     */
    private <T> PosLinkMotoStepCallback<T> step(String name) {
        return new PosLinkMotoStepCallback<T>() {
            @Override
            public void onSuccess(T result) {
                events.add(name + " " + result);
            }

            @Override
            public void onFailure(String code, String message) {
                events.add(name + " failed " + message);
            }
        };
    }

    private final PosLinkEbtInteractionCallback ebtStages = new PosLinkEbtInteractionCallback() {
        @Override
        public void onInputAccountStart() {
            events.add("start");
        }

        @Override
        public void onEnterExpiryDate() {
            events.add("expiry");
        }

        @Override
        public void onSelectEMVApp(List<String> apps) {
            events.add("apps");
        }

        @Override
        public void onProcessing(String code, String msg) {
            events.add("processing");
        }

        @Override
        public void onWarnRemoveCard() {
            events.add("remove card");
        }
    };

    private final PosLinkEbtFinishCallback ebtFinish = new PosLinkEbtFinishCallback() {
        @Override
        public void onFinish(PosLinkEbtCardDetails result) {
            results.add(result);
        }

        @Override
        public void onAborted() {
            results.add("aborted");
        }
    };

    private <T> PosLinkEbtStepCallback<T> ebtStep(String name) {
        return new PosLinkEbtStepCallback<T>() {
            @Override
            public void onSuccess(T result) {
                events.add(name + " " + result);
            }

            @Override
            public void onFailure(String code, String message) {
                events.add(name + " failed " + message);
            }
        };
    }

    @Test
    public void motoEntryThroughTheSecureField() {
        PosLinkMotoInteraction moto = wrapper.createPosLinkMotoInteraction(comm);
        // A POS workflow is refused with IllegalArgumentException. Only the later MOTO start opens
        // a session.
        assertThrows(IllegalArgumentException.class, () -> moto.start(context, PosLinkWorkflowType.POS,
                PosLinkTransactionType.CHARGE, TDOL, stages, finish));
        moto.start(context, PosLinkWorkflowType.MOTO, PosLinkTransactionType.CHARGE, TDOL, stages, finish);
        idle();
        moto.startEnterCardNumber(context, FIELD, watcher, 0);
        // Seventeen digits produce seventeen "+", and the delete produces "-". The card step then
        // reports the masked 16-digit number.
        keypad.type("41111111111111119");
        keypad.delete();
        moto.finishEnterCardNumber(step("card"));
        idle();
        // The expiry is set directly, not typed, so it adds only the stage and step entries and no
        // "+".
        moto.setExpiryDate(12, 2030, step("expiry"));
        idle();
        moto.startEnterCvv(FIELD, watcher);
        keypad.type("123");
        moto.finishEnterCvv(step("cvv"));
        idle();
        // The ZIP digits still reach the watcher even though no secure field was started for them:
        // five "+" follow "zip".
        keypad.type("94107");
        moto.finishZipInput(step("zip"));
        idle();

        assertEquals(Arrays.asList("start", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+", "+",
                "+", "-", "card 411111******1111", "expiry", "expiry kotlin.Unit", "cvv", "+", "+", "+", "cvv kotlin.Unit",
                "zip", "+", "+", "+", "+", "+", "zip kotlin.Unit", "processing"), events);
        PosLinkMotoCardDetails details = (PosLinkMotoCardDetails) results.get(0);
        assertEquals("411111******1111", details.getMaskedPan());
        assertTrue(details.getSred().matches("([0-9A-F]{16})+"));
        assertTrue(details.getKsn().matches("[0-9A-F]{20}"));
    }

    @Test
    public void giftCardEntryEndsAWaitingOneFirst() {
        wrapper.createPosLinkMotoInteraction(comm).start(context, PosLinkWorkflowType.MOTO, PosLinkTransactionType.CHARGE,
                TDOL, stages, finish);
        idle();
        PosLinkMotoInteraction gift = wrapper.createPosLinkMotoInteraction(comm);
        // Starting a second interaction ends the first one, which is still waiting, so "aborted"
        // is the first result.
        gift.start(context, PosLinkWorkflowType.GIFT_CARD, PosLinkTransactionType.BALANCE_INQUIRY, TDOL, stages, finish);
        idle();
        assertEquals(Arrays.asList("aborted"), results);
        gift.startEnterCardNumber(context, FIELD, watcher, 0);
        keypad.type("6035710000000001");
        gift.finishEnterCardNumber(step("card"));
        idle();

        // The last event is "processing", so the card step's entry sits second from the end.
        assertEquals("card 603571******0001", events.get(events.size() - 2));
        assertEquals("603571******0001", ((PosLinkMotoCardDetails) results.get(1)).getMaskedPan());
    }

    @Test
    public void ebtEntryTakesTheNumberConfirmedOnTheTerminal() {
        PosLinkEbtInteraction ebt = wrapper.createPosLinkEbtInteraction(comm);
        // The EBT interaction refuses a MOTO workflow, just as the MOTO interaction refuses POS.
        assertThrows(IllegalArgumentException.class, () -> ebt.start(context, PosLinkWorkflowType.MOTO,
                PosLinkTransactionType.REFUND, TDOL, ebtStages, ebtFinish));
        ebt.start(context, PosLinkWorkflowType.EBT, PosLinkTransactionType.REFUND, TDOL, ebtStages, ebtFinish);
        idle();
        ebt.startEnterCardNumber(context, FIELD, watcher, 0);
        keypad.type("5077030000000004");
        // Pressing enter on the terminal confirms the number, so no finish call for the card
        // number is needed.
        keypad.enter();
        idle();
        ebt.setExpiryDate(3, 2029, ebtStep("expiry"));
        idle();
        ebt.finishInput(ebtStep("input"));

        // Index 0 is the stage start, indexes 1 to 16 are the sixteen "+", and the last four are
        // the expiry, processing and input entries. That makes 21 events in all.
        assertEquals(Arrays.asList("start", "+", "expiry", "expiry kotlin.Unit", "processing", "input kotlin.Unit"),
                Arrays.asList(events.get(0), events.get(16), events.get(17), events.get(18), events.get(19), events.get(20)));
        assertEquals(21, events.size());
        PosLinkEbtCardDetails details = (PosLinkEbtCardDetails) results.get(0);
        assertEquals("507703******0004", details.getMaskedPan());
        assertTrue(details.getSred().length() > 0);
    }

    @Test
    public void keyedEntryTimingOutEndsAsAborted() {
        wrapper.createPosLinkMotoInteraction(comm).start(context, PosLinkWorkflowType.MOTO, PosLinkTransactionType.CHARGE,
                TDOL, stages, finish);
        idle();
        // 121 seconds passes the session limit, which lies between 119 and 121 seconds (see
        // aSessionGettingNothingTimesOut), so the waiting MOTO session aborts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        wrapper.createPosLinkEbtInteraction(comm).start(context, PosLinkWorkflowType.EBT, PosLinkTransactionType.CHARGE,
                TDOL, ebtStages, ebtFinish);
        idle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // An EBT interaction built directly from comm times out the same way as one created by the
        // wrapper.
        new InputAccountEbtInteraction(comm).start(context, PosLinkWorkflowType.EBT, PosLinkTransactionType.CHARGE, TDOL,
                ebtStages, ebtFinish);
        idle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));

        assertEquals(Arrays.asList("aborted", "aborted", "aborted"), results);
    }

    @Test
    public void abortsEndWaitingSessions() {
        // No session is running at this point, so this forceAbort adds no result. That is why the
        // total stays at five.
        wrapper.forceAbort();
        idle();
        PosLinkStartTransactionHandler transaction = transaction(false, PosLinkActiveInterface.ICC);
        transaction.startTransaction(false, results::add, new Stages());
        idle();
        transaction.abort();
        idle();
        PosLinkDetectCardHandler detect = wrapper.createDetectCardHandler(context, comm,
                EnumSet.of(PosLinkActiveInterface.NFC), false, TDOL, () -> event("lock"), () -> event("unlock"));
        detect.detectCard(results::add, new Stages());
        idle();
        detect.abort();
        idle();
        Stages stages = new Stages();
        // The same start handler is reused. This time the caller aborts through its stage manager,
        // which gives ABORTED text instead of the 000100 code that abort() gives.
        transaction.startTransaction(false, results::add, stages);
        idle();
        stages.onAborted("customer left");
        idle();
        wrapper.createPosLinkMotoInteraction(comm).start(context, PosLinkWorkflowType.MOTO, PosLinkTransactionType.CHARGE,
                TDOL, this.stages, finish);
        idle();
        wrapper.forceAbort();
        idle();
        PosLinkEbtInteraction ebt = wrapper.createPosLinkEbtInteraction(comm);
        ebt.start(context, PosLinkWorkflowType.EBT, PosLinkTransactionType.CHARGE, TDOL, ebtStages, ebtFinish);
        idle();
        ebt.abort();
        idle();

        // There are five results: two abort() calls, the stage-manager abort, forceAbort ending
        // the MOTO session, and ebt.abort().
        assertEquals(5, results.size());
        assertEquals("000100", ((PosLinkTransactionResponse) results.get(0)).getResultCode());
        assertEquals("000100", ((PosLinkDetectCardResponse) results.get(1)).getResultCode());
        assertEquals("ABORTED", ((PosLinkTransactionResponse) results.get(2)).getResultTxt());
        assertEquals(Arrays.asList("aborted", "aborted"), results.subList(3, 5));
    }

    @Test
    public void aSessionGettingNothingTimesOut() {
        transaction(false, PosLinkActiveInterface.ICC).startTransaction(false, results::add, new Stages());
        idle();
        // No result has arrived after 119 seconds, and one arrives within 2 more. That places the
        // session timeout between 119 and 121 seconds.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(results.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        PosLinkTransactionResponse response = (PosLinkTransactionResponse) results.get(0);
        assertEquals("000101", response.getResultCode());
        assertEquals("TIMEOUT", response.getResultTxt());
    }

    @Test
    public void keyedEntriesAreCheckedAndAskedAgain() {
        PosLinkMotoInteraction moto = wrapper.createPosLinkMotoInteraction(comm);
        moto.start(context, PosLinkWorkflowType.MOTO, PosLinkTransactionType.CHARGE, TDOL, stages, finish);
        idle();
        // No secure field is started in this test, so typed digits add no "+" and events hold only
        // stages and step results.
        keypad.type("41111111111");
        moto.finishEnterCardNumber(step("card"));
        idle();
        // This number has a valid length but fails the Luhn check. Each refused number brings a
        // new "start" stage.
        keypad.type("4111111111111112");
        moto.finishEnterCardNumber(step("card"));
        idle();
        keypad.type("4111111111111111");
        moto.finishEnterCardNumber(step("card"));
        idle();
        // Month 13 and the year 2020 are both refused as INVALID EXPIRY DATE, and each refusal
        // brings another "expiry" stage. 1/2099 is accepted.
        moto.setExpiryDate(13, 2030, step("expiry"));
        idle();
        moto.setExpiryDate(1, 2020, step("expiry"));
        idle();
        moto.setExpiryDate(1, 2099, step("expiry"));
        idle();
        keypad.type("12");
        moto.finishEnterCvv(step("cvv"));
        idle();
        // After "12" fails as INVALID CVV, four digits confirmed with enter are accepted and the
        // flow moves on to "zip". No cvv success entry appears because enter was used rather than
        // a step callback.
        keypad.type("1234");
        keypad.enter();
        idle();

        assertEquals(Arrays.asList("start", "card failed INVALID ACCOUNT LENGTH", "start", "card failed LUHN CHECK ERROR",
                "start", "card 411111******1111", "expiry", "expiry failed INVALID EXPIRY DATE", "expiry",
                "expiry failed INVALID EXPIRY DATE", "expiry", "expiry kotlin.Unit", "cvv", "cvv failed INVALID CVV", "cvv",
                "zip"), events);
    }
}
