/*
 * Runs one chip-card purchase through the wrapper's handlers in Robolectric's main thread. Each
 * handler call first registers its callbacks and posts work to the main looper. The looper is then
 * idled, so the transaction is already waiting before the simulated card reader or keypad acts.
 * Idling again lets that hardware event flow back into the callbacks. The order of
 * startTransaction, authorize, completeOnline and removeCard is the order the transaction needs.
 */
package io.mpos.accessories.pax.poslink.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pax.poslink.device.Card;
import com.pax.poslink.device.CardReader;
import com.pax.poslink.device.Keypad;
import com.pax.poslink.device.Terminal;

import io.mpos.accessories.pax.poslink.PosLinkApiWrapper;
import io.mpos.accessories.pax.poslink.api.AuthorizeCardProxy;
import io.mpos.accessories.pax.poslink.api.PaxPinEntryCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountStageManager;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface;
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkContactlessIndicatorState;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus;

import java.util.EnumSet;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The caller app's part of a card transaction, with Robolectric as the Android host and the
 * terminal stand-in as the terminal: start the transaction (the customer inserts a chip card and
 * an application is chosen), authorize with the PIN typed on the terminal's PIN pad, complete
 * online with the issuer's approval, and have the card removed. Each step's result is printed.
 * Kept out of src/test; README "Start" gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTransactionExample {

    /**
     * The work the handlers post to the main looper is run by the idle() calls below.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        PosLinkApiWrapper wrapper = PosLinkApiWrapper.INSTANCE;
        // The customer's side: the stand-in terminal's card reader and keypad, and a card.
        CardReader reader = Terminal.current().part(CardReader.class);
        Keypad keypad = Terminal.current().part(Keypad.class);
        // The card carries two applications, so the app-selection stage has a list to offer. Its
        // PIN "1234" is what the keypad types later.
        Card card = new Card("4761739001010010", "2812").holder("DOE/JANE").pin("1234")
                .app("A0000000031010", "VISA CREDIT").app("A0000000032010", "VISA ELECTRON");

        PosLinkCommSettingsWrapper comm = wrapper.createPosLinkCommSettingsWrapper("60000");
        // The same tag list string goes to both the start handler and completeOnline.
        String tdol = "9F02 9F03 5F2A 9A 9C 9F37 4F 50 95 9F34 9F36 9F26 9F27 8A";
        // "2599" is the amount printed as 25.99. The interface set enables chip and contactless
        // but not magstripe, and this card goes in through the chip reader. The two lambdas return
        // Unit because they fill Kotlin function types.
        PosLinkStartTransactionHandler transaction = wrapper.createPosLinkStartTransactionHandler(
                context, comm, "2599", "0", "840", "2", System.currentTimeMillis(), false, false, false,
                EnumSet.of(PosLinkActiveInterface.ICC, PosLinkActiveInterface.NFC), false, tdol,
                () -> say("  (terminal locked)"), () -> say("  (terminal unlocked)"));

        System.out.println("1. startTransaction: amount 25.99; the customer inserts a chip card");
        transaction.startTransaction(false, response -> System.out.println("  -> " + response),
                new PosLinkInputAccountStageManager() {
                    @Override
                    protected void fallbackToSwipe() {
                        System.out.println("  stage: fall back to swipe");
                    }

                    @Override
                    protected void onCardEvent(PosLinkContactlessIndicatorState state) {
                        System.out.println("  stage: contactless light " + state);
                    }

                    @Override
                    protected void selectEMVApp(List<String> list) {
                        System.out.println("  stage: choose an application of " + list + ": " + list.get(0));
                        // Answers the selection prompt with the first offered entry so that the
                        // transaction can go on.
                        onAppSelected(list.get(0));
                    }
                });
        // Idling before the insert lets startTransaction reach its wait for a card. The idle after
        // the insert delivers the reader event.
        looper.idle();
        reader.insert(card);
        looper.idle();

        System.out.println("2. authorize: the customer types the PIN");
        transaction.authorize(false, response -> System.out.println("  -> " + response), () -> {
            System.out.println("  stage: enter PIN");
            // Starts PIN entry on the terminal's pad. The callback only echoes each stage to the
            // console, and touches are ignored.
            new AuthorizeCardProxy().handleInputPinStart(new PaxPinEntryCallback() {
                @Override
                public void onAddedPinCharacter() {
                    System.out.println("  PIN pad: *");
                }

                @Override
                public void onClearPin() {
                    System.out.println("  PIN pad: cleared");
                }

                @Override
                public void onTouchPINPad() {
                }
            }, (code, message) -> say("  PIN entry failed: " + code + " " + message));
        });
        looper.idle();
        // The typed digits match the PIN set on the card. Enter submits them, and the following
        // idle delivers the result to authorize's callback.
        keypad.type("1234");
        keypad.enter();
        looper.idle();

        System.out.println("3. completeOnline: the issuer approved (response code 00)");
        // completeOnline answers directly rather than through a callback, so its result is printed
        // inline. The response code "00" and APPROVED together report the issuer's approval.
        System.out.println("  -> " + wrapper.createPosLinkOnlineAuthorizedHandler(context, comm).completeOnline(
                new PosLinkAuthorizationResponse("00", null, null, null), true, PosLinkTransactionStatus.APPROVED, tdol));

        System.out.println("4. removeCard: the customer takes the card out");
        // The remove-card request goes out before the card is pulled, so the handler is already
        // waiting when the reader reports the removal.
        wrapper.createRemoveCardHandler(context, comm).removeCard(response -> System.out.println("  -> " + response));
        looper.idle();
        reader.remove();
        looper.idle();
    }

    /**
     * Returns Unit.INSTANCE so that a method reference or lambda built on it satisfies a Kotlin
     * function type that expects Unit.
     */
    private static Unit say(String line) {
        System.out.println(line);
        return Unit.INSTANCE;
    }
}
