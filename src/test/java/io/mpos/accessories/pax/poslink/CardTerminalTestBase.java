/*
 * Gives each test a new terminal, with its card reader and keypad, and fresh comm settings. It
 * also provides the events and results lists that subclasses assert on. The helpers run the main
 * looper, build the default chip card, create a start-transaction handler with fixed parameters,
 * and read a chip card to set up authorization tests. Stages answers the account-input stages the
 * way a caller app would and records each one it receives.
 */
package io.mpos.accessories.pax.poslink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pax.poslink.device.Card;
import com.pax.poslink.device.CardReader;
import com.pax.poslink.device.Keypad;
import com.pax.poslink.device.Terminal;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountStageManager;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface;
import io.mpos.accessories.pax.poslink.api.model.PosLinkContactlessIndicatorState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A fresh stand-in terminal for each test, its reader and keypad, and a caller's stage answers. */
abstract class CardTerminalTestBase {

    /**
     * This tag list is passed as the TDOL argument to every handler in these tests, so every EMV
     * response is built from the same tags.
     */
    static final String TDOL = "9F02 9F03 5F2A 9A 9C 9F37 4F 50 95 9F34 9F26 9F27 8A";
    /** 2024-03-05 12:34:56, the transactions' time. */
    static final long STAMP = new GregorianCalendar(2024, 2, 5, 12, 34, 56).getTimeInMillis();

    final Context context = RuntimeEnvironment.getApplication();
    final PosLinkApiWrapper wrapper = PosLinkApiWrapper.INSTANCE;
    /**
     * These lists are filled by the callbacks and read by the asserts. They start empty because
     * JUnit creates a new test instance for each test method.
     */
    final List<String> events = new ArrayList<>();
    final List<Object> results = new ArrayList<>();
    PosLinkCommSettingsWrapper comm;
    CardReader reader;
    Keypad keypad;

    @Before
    public void freshTerminal() {
        // The reader and keypad must be fetched from the replaced terminal. Parts kept from an
        // earlier test would act on the old one.
        Terminal terminal = Terminal.replace();
        reader = terminal.part(CardReader.class);
        keypad = terminal.part(Keypad.class);
        comm = wrapper.createPosLinkCommSettingsWrapper("60000");
    }

    static void idle() {
        // This runs only the tasks that are already due and does not move the clock forward.
        // Timeout tests use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Card chipCard() {
        return new Card("4761739001010010", "2812").holder("DOE/JANE").pin("1234").app("A0000000031010", "VISA CREDIT");
    }

    /**
     * Amount, currency and time are fixed, so the EMV data is the same on every run.
     * EnumSet.copyOf throws on an empty list, so at least one interface must be given.
     */
    PosLinkStartTransactionHandler transaction(boolean allowPinBypass, PosLinkActiveInterface... interfaces) {
        return wrapper.createPosLinkStartTransactionHandler(context, comm, "2599", "0", "840", "2", STAMP, false, false,
                allowPinBypass, EnumSet.copyOf(Arrays.asList(interfaces)), false, TDOL, () -> event("lock"), () -> event("unlock"));
    }

    /**
     * Returning Unit.INSTANCE lets Java lambdas that call this stand in for the Kotlin callbacks
     * that return Unit.
     */
    Unit event(String event) {
        events.add(event);
        return Unit.INSTANCE;
    }

    /** Starts a transaction and reads the given card inserted into the reader. */
    PosLinkStartTransactionHandler readChip(Card card, boolean allowPinBypass) {
        PosLinkStartTransactionHandler handler = transaction(allowPinBypass, PosLinkActiveInterface.ICC);
        handler.startTransaction(false, results::add, new Stages());
        reader.insert(card);
        idle();
        // The start, lock and read events are dropped here, so callers assert only on what follows
        // the read.
        results.clear();
        events.clear();
        return handler;
    }

    /** Answers the stages as a caller app does and records which reached it. */
    class Stages extends PosLinkInputAccountStageManager {
        /**
         * Queued app names, used one per selectEMVApp call. When the queue is empty, the first
         * offered app is chosen.
         */
        final Deque<String> choices = new ArrayDeque<>();

        @Override
        public void onInputAccountStart() {
            events.add("start");
            super.onInputAccountStart();
        }

        @Override
        public void onEnterExpiryDate() {
            events.add("expiry");
            super.onEnterExpiryDate();
        }

        @Override
        public void onEnterCVV() {
            events.add("cvv");
            super.onEnterCVV();
        }

        @Override
        public void onWarnRemoveCard() {
            events.add("remove card");
            super.onWarnRemoveCard();
        }

        @Override
        public void onProcessing(String code, String msg) {
            events.add("processing " + msg);
            super.onProcessing(code, msg);
        }

        @Override
        protected void fallbackToSwipe() {
            events.add("fallback");
        }

        @Override
        protected void selectEMVApp(List<String> list) {
            events.add("apps " + list);
            // The answer is sent back straight away through onAppSelected, so selection never
            // waits on the test.
            onAppSelected(choices.isEmpty() ? list.get(0) : choices.poll());
        }

        @Override
        protected void onCardEvent(PosLinkContactlessIndicatorState state) {
            events.add("light " + state);
        }
    }
}
