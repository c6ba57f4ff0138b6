/*
 * Stand-in part of the terminal stand-in: its payment app's account input session. It opens
 * INPUT_ACCOUNT (with contactless light events when tapping is on) and reads the account from what
 * is presented: an inserted chip card (choosing among its applications through CHOOSE_EMV_APP,
 * falling back to a swipe when the chip does not answer, WARN_REMOVE_CARD when chip entry is off),
 * a swiped or tapped card, or a number typed into its secure field (security character, format and
 * Luhn events). A typed account is then asked for its expiry, CVV and ZIP as the request's prompts
 * say (EXP_DATE, VCODE, ZIP_CODE), each from the app's answer or from digits typed on the keypad.
 * The answer carries entry mode, masked PAN, expiry, cardholder, EMV data over the request's
 * amounts, and the sensitive data enciphered with its KSN.
 */
package com.pax.poslink.device;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AccountSession extends CardSession {

    private static final String INPUT_ACCOUNT = "INPUT_ACCOUNT";
    private static final String EXP_DATE = "EXP_DATE";
    private static final String VCODE = "VCODE";
    private static final String ZIP_CODE = "ZIP_CODE";
    private static final String CHOOSE_EMV_APP = "CHOOSE_EMV_APP";
    private static final String WARN_REMOVE_CARD = "WARN_REMOVE_CARD";
    private static final String PROCESSING = "STATE_PROCESSING";
    private static final String READY = "CLSS_LIGHT_STATUS_READY_FOR_TXN";

    private final StringBuilder typed = new StringBuilder();
    private final Deque<String> prompts = new ArrayDeque<>();
    private String stage;
    private boolean fallback;
    private Card choosing;
    private CardRead read;

    AccountSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        super(terminal, request, steps, host);
    }

    @Override
    void start() {
        String cashBack = request.getOrDefault("CashBackAmt", "");
        if (!Hex.digits(request.get("Amount")) || !(cashBack.isEmpty() || Hex.digits(cashBack))) {
            finish(ResultCode.INVALID_PARAMETER, null);
            return;
        }
        open();
        Card inserted = terminal.reader().inserted();
        if (inserted != null) {
            card(CardReader.Entry.INSERT, inserted);
        }
    }

    private void open() {
        stage = INPUT_ACCOUNT;
        typed.setLength(0);
        raise(INPUT_ACCOUNT);
        light(READY);
    }

    private void light(String status) {
        if (flag("ContactlessEntryFlag")) {
            update(INPUT_ACCOUNT, "0", status);
        }
    }

    @Override
    void card(CardReader.Entry entry, Card card) {
        if (!INPUT_ACCOUNT.equals(stage)) {
            return;
        }
        switch (entry) {
            case INSERT:
                if (flag("ContactEMVEntryFlag") && card.chipAnswers() && !card.apps().isEmpty()) {
                    if (card.apps().size() > 1) {
                        choose(card);
                    } else {
                        read(new CardRead(card, CardRead.Mode.CHIP, card.apps().get(0)));
                    }
                    return;
                }
                if (flag("ContactEMVEntryFlag") && (flag("MagneticSwipeEntryFlag") || flag("FallbackSwipeEntryFlag"))) {
                    fallback = true;
                    update(INPUT_ACCOUNT, "0", "FALLBACK_SWIPE");
                }
                stage = WARN_REMOVE_CARD;
                raise(WARN_REMOVE_CARD, json("0", "REMOVE CARD"));
                return;
            case SWIPE:
                if (fallback || flag("MagneticSwipeEntryFlag")) {
                    read(new CardRead(card, fallback ? CardRead.Mode.FALLBACK_SWIPE : CardRead.Mode.SWIPE, null));
                }
                return;
            default:
                if (!flag("ContactlessEntryFlag")) {
                    return;
                }
                if (!card.chipAnswers()) {
                    light("CLSS_LIGHT_STATUS_ERROR");
                    light(READY);
                    return;
                }
                light("CLSS_LIGHT_STATUS_COMPLETE");
                read(new CardRead(card, CardRead.Mode.CONTACTLESS, card.apps().isEmpty() ? null : card.apps().get(0)));
        }
    }

    @Override
    void cardRemoved() {
        if (WARN_REMOVE_CARD.equals(stage)) {
            end(WARN_REMOVE_CARD, "0", "", null);
            stage = INPUT_ACCOUNT;
            light(READY);
        }
    }

    private void choose(Card card) {
        choosing = card;
        end(INPUT_ACCOUNT, "0", "", CardRead.mask(card.pan()));
        stage = CHOOSE_EMV_APP;
        raise(CHOOSE_EMV_APP, json("0", labels(card)));
    }

    private static JSONArray labels(Card card) {
        JSONArray labels = new JSONArray();
        for (Card.App app : card.apps()) {
            labels.put(app.label);
        }
        return labels;
    }

    private void read(CardRead read) {
        this.read = read;
        if (choosing == null) {
            end(INPUT_ACCOUNT, "0", "", CardRead.mask(read.pan));
        }
        if (read.mode == CardRead.Mode.MANUAL) {
            prompt("ExpiryDatePrompt", EXP_DATE);
            prompt("CVVPrompt", VCODE);
            prompt("ZipPrompt", ZIP_CODE);
        }
        next();
    }

    private void prompt(String flag, String state) {
        if (flag(flag)) {
            prompts.add(state);
        }
    }

    private void next() {
        if (prompts.isEmpty()) {
            process();
        } else {
            ask(prompts.poll());
        }
    }

    private void ask(String state) {
        stage = state;
        typed.setLength(0);
        raise(state);
    }

    @Override
    void answer(String state, JSONObject json) {
        if (!state.equals(stage)) {
            return;
        }
        String value = json.optString("value");
        if (INPUT_ACCOUNT.equals(state)) {
            if (flag("ManualEntryFlag")) {
                account(value.isEmpty() ? typed.toString() : value);
            }
        } else if (CHOOSE_EMV_APP.equals(state)) {
            for (Card.App app : choosing.apps()) {
                if (app.label.equals(value) || app.aid.equals(value)) {
                    end(CHOOSE_EMV_APP, "0", "", null);
                    read(new CardRead(choosing, CardRead.Mode.CHIP, app));
                    return;
                }
            }
            fail(CHOOSE_EMV_APP, "APPLICATION NOT ON CARD");
            raise(CHOOSE_EMV_APP, json("0", labels(choosing)));
        } else if (!value.isEmpty()) {
            entered(state, value);
        } else if (typed.length() > 0) {
            entered(state, typed.toString());
        }
    }

    @Override
    boolean area(String state) {
        return state.equals(stage) && typing();
    }

    private boolean typing() {
        return INPUT_ACCOUNT.equals(stage) ? flag("ManualEntryFlag")
                : EXP_DATE.equals(stage) || VCODE.equals(stage) || ZIP_CODE.equals(stage);
    }

    @Override
    void key(char key) {
        if (!typing()) {
            return;
        }
        if (Character.isDigit(key)) {
            if (typed.length() < maxLength()) {
                typed.append(key);
                raise("STATE_ADD_SECURITY_CHAR");
            }
        } else if (key == Keypad.DELETE) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
                raise("STATE_DELETE_SECURITY_CHAR");
            }
        } else if (key == Keypad.ENTER) {
            if (INPUT_ACCOUNT.equals(stage)) {
                account(typed.toString());
            } else {
                entered(stage, typed.toString());
            }
        }
    }

    private int maxLength() {
        switch (stage) {
            case EXP_DATE: return 4;
            case VCODE: return 4;
            case ZIP_CODE: return 9;
            default: return length("MaxAccountLength", 19);
        }
    }

    private int length(String name, int none) {
        String value = request.get(name);
        int length = Hex.digits(value) ? Integer.parseInt(value) : 0;
        return length > 0 ? length : none;
    }

    private void account(String pan) {
        if (!Hex.digits(pan) || pan.length() < length("MinAccountLength", 1) || pan.length() > length("MaxAccountLength", 19)) {
            raise("STATE_INPUT_FORMAT_ERROR");
            fail(INPUT_ACCOUNT, "INVALID ACCOUNT LENGTH");
            open();
            return;
        }
        if (!"GIFT".equals(request.get("EdcType"))) {
            boolean valid = luhn(pan);
            raise(valid ? "STATE_INPUT_LUHN_CHECK_OK" : "STATE_INPUT_LUHN_CHECK_ERROR");
            if (!valid) {
                fail(INPUT_ACCOUNT, "LUHN CHECK ERROR");
                open();
                return;
            }
        }
        read(new CardRead(pan));
    }

    private void entered(String state, String value) {
        String error = null;
        if (EXP_DATE.equals(state)) {
            int month = Hex.digits(value) && value.length() == 4 ? Integer.parseInt(value.substring(0, 2)) : 0;
            String yymm = value.length() == 4 ? value.substring(2) + value.substring(0, 2) : "";
            if (month < 1 || month > 12 || yymm.compareTo(transactionMonth()) < 0) {
                error = "INVALID EXPIRY DATE";
            } else {
                read.expiry = yymm;
            }
        } else if (VCODE.equals(state)) {
            if (Hex.digits(value) && value.length() >= 3 && value.length() <= 4) {
                read.cvv = value;
            } else {
                error = "INVALID CVV";
            }
        } else if (Hex.digits(value) && (value.length() == 5 || value.length() == 9)) {
            read.zip = value;
        } else {
            error = "INVALID ZIP CODE";
        }
        if (error != null) {
            fail(state, error);
            ask(state);
        } else {
            end(state, "0", "", null);
            next();
        }
    }

    /** YYMM of the transaction date (TransactionDate, or today). */
    private String transactionMonth() {
        String date = request.get("TransactionDate");
        return Hex.digits(date) && date.length() == 6 ? date.substring(0, 4)
                : new SimpleDateFormat("yyMM", Locale.UK).format(new Date());
    }

    private void process() {
        stage = PROCESSING;
        raise(PROCESSING, json("1", "PROCESSING"));
        if (read.chip()) {
            update(PROCESSING, "2", "READING CARD");
        }
        end(PROCESSING, "0", "", null);
        Map<String, String> out = new LinkedHashMap<>();
        read.describe(request, terminal.keys(), out);
        String cvm = "";
        String result = "";
        String path = "";
        String emvData = "";
        if (read.mode == CardRead.Mode.CONTACTLESS) {
            path = read.chip() ? "0" : "1";
            cvm = EmvKernel.cvm(request, read);
        }
        if (read.chip()) {
            EmvKernel emv = new EmvKernel(request, read);
            if (read.mode == CardRead.Mode.CONTACTLESS) {
                emv.put("9F34", cvm);
                result = terminal.firstCryptogram(request, read, emv);
            }
            read.emv = emv;
            emvData = emv.tlv(request.get("TagList"));
        }
        out.put("ContactlessTransactionPath", path);
        out.put("Cvm", cvm);
        out.put("EmvData", emvData);
        out.put("AuthorizationResult", result);
        out.put("OnlinePINFlag", EmvKernel.CVM_ONLINE_PIN.equals(cvm) ? "1" : "0");
        terminal.read(read);
        finish(ResultCode.OK, out);
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
