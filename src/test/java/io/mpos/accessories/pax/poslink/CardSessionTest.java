/*
 * Drives the card handlers that PosLinkApiWrapper creates (start transaction, authorize, detect,
 * remove, PIN block, complete online) against the terminal set up in CardTerminalTestBase. Each
 * test builds a handler, acts on the reader or keypad, and calls idle() after every step so that
 * the callbacks posted to the main looper run before the next step. The stage and PIN pad
 * callbacks append to the shared events list in the order they fire, and every response handed to
 * the result callback lands in results. The asserts then check both lists.
 */
package io.mpos.accessories.pax.poslink;

import static io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface.ICC;
import static io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface.MAGSTRIPE;
import static io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface.NFC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.device.Card;
import com.visa.logger.LogEvent;
import com.visa.logger.LogLevel;

import io.mpos.accessories.pax.poslink.api.AuthorizeCardProxy;
import io.mpos.accessories.pax.poslink.api.GetPINBlockProxy;
import io.mpos.accessories.pax.poslink.api.PaxPinEntryCallback;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkDetectCardHandler;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkOnlineAuthorizedHandler;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRemoveCardHandler;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRequestPinHandler;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizeCardResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkCompleteOnlineEMVResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkDetectCardResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkEntryMode;
import io.mpos.accessories.pax.poslink.api.model.PosLinkGetPinBlockResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkRemoveCardResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus;
import io.mpos.accessories.pax.poslink.obfuscated.LoggerBase;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card sessions through PosLinkApiWrapper against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class CardSessionTest extends CardTerminalTestBase {

    /**
     * Each PIN pad callback adds one token to events. A test can then assert the exact keystroke
     * sequence: one "*" per digit, "clear" for a delete, "touch" for a touch.
     */
    private final PaxPinEntryCallback pinPad = new PaxPinEntryCallback() {
        @Override
        public void onAddedPinCharacter() {
            events.add("*");
        }

        @Override
        public void onClearPin() {
            events.add("clear");
        }

        @Override
        public void onTouchPINPad() {
            events.add("touch");
        }
    };

    @Test
    public void startTransactionReadsInsertedChipCardAndItsChosenApp() {
        // The queued answers are used in order, one per selectEMVApp call. The two identical
        // "apps" entries below show the list being offered twice. The second answer names the app
        // added to the card on insert.
        Stages stages = new Stages();
        stages.choices.add("MAESTRO");
        stages.choices.add("VISA ELECTRON");
        transaction(false, ICC, NFC).startTransaction(false, results::add, stages);
        idle();
        reader.insert(chipCard().app("A0000000032010", "VISA ELECTRON"));
        idle();

        String apps = "apps [VISA CREDIT, VISA ELECTRON]";
        // "lock" and "unlock" come from the handler's lock callbacks in transaction(), and the
        // rest come from Stages. So the expected list shows the lock held around the whole
        // session, from before the stage start until after processing.
        assertEquals(Arrays.asList("lock", "start", "light WAITING_FOR_CARD", apps, apps, "processing PROCESSING", "unlock"), events);
        PosLinkTransactionResponse response = (PosLinkTransactionResponse) results.get(0);
        assertEquals(PosLinkEntryMode.CHIP, response.getEntryMode());
        assertEquals("476173******0010", response.getCardDetails().getMaskedPAN());
        assertEquals("1228", response.getCardDetails().getExpiry());
        assertEquals("DOE/JANE", response.getCardDetails().getCardholder());
        String emv = response.getEmvDetails().getEmvData();
        // The prefix stays fixed from run to run because the amount, currency and time all come
        // from the constants in transaction() and STAMP. The second check finds the AID passed to
        // app() when the card was inserted, which shows the chosen app reached the EMV data.
        assertTrue(emv, emv.startsWith("9F02060000000025999F03060000000000005F2A0208409A03240305"));
        assertTrue(emv, emv.contains("4F07A0000000032010"));
        // A KSN is 20 hex digits. The encrypted TLV data is a whole number of 16-hex-digit blocks,
        // so an empty value fails this check.
        assertTrue(response.getEmvDetails().getKsn().matches("[0-9A-F]{20}"));
        assertTrue(response.getEmvDetails().getEncryptedSensitiveTLVData().matches("([0-9A-F]{16})+"));
        assertEquals("000000", response.getResultCode());
    }

    @Test
    public void startTransactionReleasesTheLockWhenStartingFails() {
        // The logger is one global instance. The old one is saved here and put back in finally, so
        // the throwing logger cannot leak into later tests.
        LoggerBase before = LoggerBase.Companion.getInstance();
        LoggerBase.Companion.setInstance(new LoggerBase(LogLevel.TRACE) {
            @Override
            public void consume(LogEvent event) {
                throw new IllegalStateException("log storage full");
            }
        });
        try {
            // Every log call now throws, so startTransaction fails before any stage is reached.
            assertThrows(RuntimeException.class, () -> transaction(false, ICC).startTransaction(false, results::add, new Stages()));
        } finally {
            LoggerBase.Companion.setInstance(before);
        }

        // Only the lock pair is recorded, which shows the unlock callback still runs when starting
        // fails part way.
        assertEquals(Arrays.asList("lock", "unlock"), events);
    }

    @Test
    public void startTransactionReadsTappedCards() {
        PosLinkStartTransactionHandler handler = transaction(false, NFC);
        handler.startTransaction(false, results::add, new Stages());
        idle();
        reader.tap(chipCard());
        idle();
        // The same handler runs a second session. events.subList(0, 6) below checks only the first
        // session.
        handler.startTransaction(false, results::add, new Stages());
        idle();
        // This plain card has no EMV app, so its tap is read as a contactless magstripe with empty
        // EMV data, unlike the chip card tapped first.
        reader.tap(new Card("5413330089020011", "2612"));
        idle();

        assertEquals(Arrays.asList("lock", "start", "light WAITING_FOR_CARD", "light COMPLETED", "processing PROCESSING",
                "unlock"), events.subList(0, 6));
        PosLinkTransactionResponse emv = (PosLinkTransactionResponse) results.get(0);
        assertEquals(PosLinkEntryMode.CONTACTLESS, emv.getEntryMode());
        assertEquals("2", emv.getEmvDetails().getAuthorizationResult());
        assertEquals("420300", emv.getCvm());
        assertEquals("1", emv.getEmvDetails().getOnlinePINFlag());
        assertTrue(emv.getEmvDetails().getEmvData().contains("9F270180"));
        PosLinkTransactionResponse msd = (PosLinkTransactionResponse) results.get(1);
        assertEquals(PosLinkEntryMode.CONTACTLESS_MSR, msd.getEntryMode());
        assertEquals("541333******0011", msd.getCardDetails().getMaskedPAN());
        assertEquals("", msd.getEmvDetails().getEmvData());
    }

    @Test
    public void startTransactionReadsSwipesAndFallsBackToSwipeWhenTheChipFails() {
        PosLinkStartTransactionHandler handler = transaction(false, ICC, MAGSTRIPE);
        handler.startTransaction(false, results::add, new Stages());
        idle();
        reader.swipe(new Card("5413330089020011", "2612").holder("ROE/RICHARD"));
        idle();
        handler.startTransaction(false, results::add, new Stages());
        idle();
        reader.insert(chipCard().chipFault());
        idle();
        // Indexes 4 to 7 belong to the second session: the chip fault triggers "fallback" and then
        // asks for the card to be removed before the swipe.
        assertEquals(Arrays.asList("lock", "start", "fallback", "remove card"), events.subList(4, 8));
        reader.remove();
        // Swiping the chip card after the fault gives CHIP_FALLBACK with the chip card's service
        // code, not SWIPE. Its track 2 stays empty while the encrypted data is filled.
        reader.swipe(chipCard());
        idle();

        PosLinkTransactionResponse swiped = (PosLinkTransactionResponse) results.get(0);
        assertEquals(PosLinkEntryMode.SWIPE, swiped.getEntryMode());
        assertEquals("ROE/RICHARD", swiped.getCardDetails().getCardholder());
        assertEquals("101", swiped.getCardDetails().getServiceCode());
        PosLinkTransactionResponse response = (PosLinkTransactionResponse) results.get(1);
        assertEquals(PosLinkEntryMode.CHIP_FALLBACK, response.getEntryMode());
        assertEquals("201", response.getCardDetails().getServiceCode());
        assertEquals("", response.getEmvDetails().getTrack2());
        assertTrue(response.getEmvDetails().getEncryptedSensitiveTLVData().length() > 0);
    }

    @Test
    public void startTransactionTakesAnAccountTypedOnTheTerminal() {
        transaction(false, ICC).startTransaction(false, results::add, new Stages());
        idle();
        // With no card presented, digits typed on the keypad start manual entry. Each enter moves
        // on to the next stage: account, expiry, CVV.
        keypad.type("4111111111111111");
        keypad.enter();
        idle();
        keypad.type("1230");
        keypad.enter();
        idle();
        keypad.type("123");
        keypad.enter();
        idle();

        assertEquals(Arrays.asList("lock", "start", "expiry", "cvv", "processing PROCESSING", "unlock"), events);
        PosLinkTransactionResponse response = (PosLinkTransactionResponse) results.get(0);
        assertEquals(PosLinkEntryMode.MANUAL, response.getEntryMode());
        // The mask keeps the first six and last four digits, as in every masked PAN these tests
        // check.
        assertEquals("411111******1111", response.getCardDetails().getMaskedPAN());
        assertEquals("1230", response.getCardDetails().getExpiry());
        assertEquals("", response.getEmvDetails().getEmvData());
    }

    @Test
    public void authorizeTakesThePinFromThePinPad() {
        // readChip clears events and results, so the asserts below see only the authorization.
        PosLinkStartTransactionHandler handler = readChip(chipCard(), false);
        // The prompt lambda runs each time the terminal asks for a PIN. It records "enter pin" and
        // reports failures to event(). The first "12" fails as PIN TOO SHORT and brings a second
        // prompt, so the failed entry shows up as two "*" before the retry.
        handler.authorize(false, results::add, () -> {
            events.add("enter pin");
            new AuthorizeCardProxy().handleInputPinStart(pinPad, (code, message) -> event("failed " + message));
        });
        idle();
        keypad.type("12");
        keypad.enter();
        idle();
        keypad.type("9");
        keypad.delete();
        keypad.type("1234");
        keypad.enter();
        idle();

        // The delete after "9" shows up as "clear", which is why one "*" comes before "clear" and
        // four come after it.
        assertEquals(Arrays.asList("enter pin", "*", "*", "failed PIN TOO SHORT", "enter pin", "*", "clear", "*", "*", "*", "*"),
                events);
        PosLinkAuthorizeCardResponse response = (PosLinkAuthorizeCardResponse) results.get(0);
        assertTrue(response.getPinBlock().matches("[0-9A-F]{16}"));
        assertTrue(response.getKsn().matches("[0-9A-F]{20}"));
        assertEquals("2", response.getAuthorizationResult());
        assertEquals(false, response.getPinBypassStatus());
        assertEquals("420300", response.getCvm());
        // The CVM value checked above also appears inside the EMV data as the value of tag 9F34.
        assertTrue(response.getEmvData().contains("9F3403420300"));
        assertTrue(response.getEmvData().contains("9F270180"));
        assertEquals("000000", response.getResultCode());
    }

    @Test
    public void authorizeLetsTheCardholderBypassThePin() {
        // PIN bypass is enabled for this session. Pressing enter with no digits then bypasses the
        // PIN, so the pin block is empty and a different CVM is reported.
        PosLinkStartTransactionHandler handler = readChip(chipCard(), true);
        handler.authorize(false, results::add, () -> new AuthorizeCardProxy().handleInputPinStart(pinPad, (c, m) -> event(m)));
        idle();
        keypad.enter();
        idle();

        PosLinkAuthorizeCardResponse response = (PosLinkAuthorizeCardResponse) results.get(0);
        assertEquals(true, response.getPinBypassStatus());
        assertEquals("", response.getPinBlock());
        assertEquals("3F0001", response.getCvm());
        assertTrue(response.getEmvData().contains("95050000080000"));
    }

    @Test
    public void detectCardReadsACardOfTheActiveInterfaces() {
        // The handler gets only ICC and NFC. The swipe below is ignored and results stay empty
        // until the tap.
        PosLinkDetectCardHandler detect = wrapper.createDetectCardHandler(context, comm, EnumSet.of(ICC, NFC), false, TDOL,
                () -> event("lock"), () -> event("unlock"));
        detect.detectCard(results::add, new Stages());
        idle();
        reader.swipe(chipCard());
        idle();
        assertTrue(results.isEmpty());
        reader.tap(chipCard());
        idle();

        PosLinkDetectCardResponse response = (PosLinkDetectCardResponse) results.get(0);
        assertEquals(PosLinkEntryMode.CONTACTLESS, response.getEntryMode());
        assertEquals("476173******0010", response.getCardDetails().getMaskedPAN());
        assertTrue(response.getEmvDetails().getEmvData().startsWith("9F0206000000000001"));
        // The detect handler takes the same lock and unlock callbacks as a transaction, and unlock
        // is the last event.
        assertEquals("unlock", events.get(events.size() - 1));
    }

    @Test
    public void removeCardWarnsUntilTheCardIsTakenOut() {
        // The card is inserted before the handler exists, so the reader already holds it when
        // removeCard is first called.
        reader.insert(chipCard());
        PosLinkRemoveCardHandler remove = wrapper.createRemoveCardHandler(context, comm);
        remove.removeCard(results::add);
        idle();
        remove.removeCard(results::add);
        idle();
        // While the card is still in, the first result is 000103. The result at index 1 becomes
        // 000000/OK after the card is taken out.
        assertEquals("000103", ((PosLinkRemoveCardResponse) results.get(0)).getResultCode());
        reader.remove();
        idle();

        PosLinkRemoveCardResponse response = (PosLinkRemoveCardResponse) results.get(1);
        assertEquals("000000", response.getResultCode());
        assertEquals("OK", response.getResultTxt());
    }

    @Test
    public void pinBlockForTheCardRead() {
        readChip(chipCard(), false);
        PosLinkRequestPinHandler pin = wrapper.createPosLinkRequestPinHandler(context, comm);
        // A masked PAN gets result 000402. The prompt lambda never runs, which the final events
        // list confirms: it has no "enter pin".
        pin.getPinBlock("411111******1111", false, false, results::add, () -> events.add("enter pin"));
        idle();
        assertEquals("000402", ((PosLinkGetPinBlockResponse) results.get(0)).getResultCode());
        StringBuilder log = new StringBuilder();
        LoggerBase before = LoggerBase.Companion.getInstance();
        LoggerBase.Companion.setInstance(new LoggerBase(LogLevel.TRACE) {
            @Override
            public void consume(LogEvent event) {
                log.append(event.getMessage());
            }
        });
        try {
            // A capturing logger wraps the second call. The assert after it requires the log to
            // name getPINBlock but never contain the full PAN.
            pin.getPinBlock("4761739001010010", false, true, results::add,
                    () -> new GetPINBlockProxy().handleInputPinStart(pinPad, (c, m) -> event(m)));
        } finally {
            LoggerBase.Companion.setInstance(before);
        }
        assertTrue(log.toString(), log.indexOf("getPINBlock") >= 0 && log.indexOf("4761739001010010") < 0);
        idle();
        keypad.touch();
        keypad.type("4321");
        keypad.enter();
        idle();

        assertEquals(Arrays.asList("touch", "*", "*", "*", "*"), events);
        PosLinkGetPinBlockResponse response = (PosLinkGetPinBlockResponse) results.get(1);
        assertTrue(response.getPinBlock().matches("[0-9A-F]{16}"));
        assertTrue(response.getKsn().matches("[0-9A-F]{20}"));
        assertEquals("000000", response.getResultCode());
    }

    @Test
    public void completeOnlineApprovedDeclinedAndWithoutIssuer() {
        // This card has no PIN set. authorize therefore never calls the prompt lambda (events stay
        // empty) and reports a different CVM than chipCard does.
        PosLinkStartTransactionHandler handler = readChip(new Card("4761739001010010", "2812").app("A0000000031010", "VISA"), false);
        PosLinkOnlineAuthorizedHandler online = wrapper.createPosLinkOnlineAuthorizedHandler(context, comm);

        handler.authorize(false, results::add, () -> events.add("enter pin"));
        idle();
        // Each completeOnline closes the authorization started just before it, with the given
        // response code, issuer flag and status.
        PosLinkCompleteOnlineEMVResponse approved = online.completeOnline(
                new PosLinkAuthorizationResponse("00", "0A0B0C0D", null, null), true, PosLinkTransactionStatus.APPROVED, TDOL);
        handler.authorize(false, results::add, () -> events.add("enter pin"));
        idle();
        PosLinkCompleteOnlineEMVResponse declined = online.completeOnline(
                new PosLinkAuthorizationResponse("05", null, null, null), true, PosLinkTransactionStatus.DECLINED, TDOL);
        handler.authorize(false, results::add, () -> events.add("enter pin"));
        idle();
        PosLinkCompleteOnlineEMVResponse noIssuer = online.completeOnline(
                new PosLinkAuthorizationResponse(null, null, null, null), false, PosLinkTransactionStatus.APPROVED, TDOL);
        // No authorization is pending at this point, so this call returns 000403 instead of
        // completing anything.
        PosLinkCompleteOnlineEMVResponse nothingPending = online.completeOnline(
                new PosLinkAuthorizationResponse("00", null, null, null), true, PosLinkTransactionStatus.APPROVED, TDOL);

        assertTrue(events.isEmpty());
        assertEquals("1E0300", ((PosLinkAuthorizeCardResponse) results.get(0)).getCvm());
        assertEquals("0", approved.getAuthorizationResult());
        // The EMV tail ends with the response code in ASCII hex: "00" gives 3030 and "05" gives
        // 3035. The no-issuer case gets its own code even though its status is APPROVED.
        assertTrue(approved.getEmvData(), approved.getEmvData().endsWith("9F2701408A023030"));
        assertEquals("1", declined.getAuthorizationResult());
        assertTrue(declined.getEmvData().endsWith("9F2701008A023035"));
        assertEquals("1", noIssuer.getAuthorizationResult());
        assertTrue(noIssuer.getEmvData().endsWith("9F2701008A025A33"));
        assertEquals("000000", noIssuer.getResultCode());
        assertEquals("000403", nothingPending.getResultCode());
    }

    @Test
    public void authorizeNeedsTheCardRead() {
        // No card has been read in this session. authorize answers 000400 at once and never
        // prompts.
        transaction(false, ICC).authorize(false, results::add, () -> events.add("enter pin"));
        idle();

        assertEquals("000400", ((PosLinkAuthorizeCardResponse) results.get(0)).getResultCode());
        assertTrue(events.isEmpty());
    }
}
