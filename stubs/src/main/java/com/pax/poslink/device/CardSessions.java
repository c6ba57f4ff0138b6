/*
 * Stand-in for the card side of the terminal's payment app (a device program): it runs the card
 * sessions the library asks for over the in-device "AIDL" link, one at a time, on the main looper
 * (a second one while one runs is refused as BUSY), hands them the card reader's and keypad's
 * input, keeps the last account read for the steps that follow, and completes a chip transaction
 * with the issuer's answer (synchronously). Request and answer fields go by the names of the
 * library's request setters and response getters.
 */
package com.pax.poslink.device;

import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CardSessions {

    /** The library end of a session. */
    public interface Host {
        /** The payment app took the session: its states may come from now on. */
        void opened();

        /** The session ended with these answer fields (ResultCode, ResultTxt, ...). */
        void closed(Map<String, String> answer);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Terminal terminal;
    private volatile CardSession current;
    private CardRead lastRead;
    /** The version code the payment app reports to the step handlers (above 0: CVV bypass, float view). */
    private final int versionCode = 1;
    /** Amounts (minor units) up to this are approved offline by a chip card. */
    private final long floorLimit = 0;

    public CardSessions(Terminal terminal) {
        this.terminal = terminal;
    }

    int versionCode() {
        return versionCode;
    }

    /** The card's first cryptogram over emv: ARQC to go online above the floor limit ("2"), else TC ("0"). */
    String firstCryptogram(Map<String, String> request, CardRead read, EmvKernel emv) {
        boolean online = Long.parseLong(request.get("Amount")) > floorLimit;
        emv.generate(read.card, online ? EmvKernel.ARQC : EmvKernel.TC);
        read.awaitingOnline = online;
        return online ? "2" : "0";
    }

    public void inputAccount(Map<String, String> request, CommSetting link, AIDLCallback steps, Host host) {
        begin(new AccountSession(this, request, steps, host), link, request.get("TimeOut"));
    }

    public void authorize(Map<String, String> request, CommSetting link, AIDLCallback steps, Host host) {
        begin(new AuthorizeSession(this, request, steps, host), link, request.get("TimeOut"));
    }

    public void pinBlock(Map<String, String> request, CommSetting link, AIDLCallback steps, Host host) {
        begin(new PinBlockSession(this, request, steps, host), link, request.get("TimeOut100ms"));
    }

    public void removeCard(Map<String, String> request, CommSetting link, AIDLCallback steps, Host host) {
        begin(new RemovalSession(this, request, steps, host), link, null);
    }

    /** Aborts a running account input session; false when none runs. */
    public boolean abortAccount() {
        CardSession session = current;
        if (!(session instanceof AccountSession) || session.finished()) {
            return false;
        }
        handler.post(session::abort);
        return true;
    }

    /**
     * The second step of a chip transaction that went online: the card makes its final
     * cryptogram for the issuer's answer (OnlineAuthorizationResult "0" approved, "1" declined,
     * else no answer: declined offline with response code Z3).
     */
    public Map<String, String> completeOnline(Map<String, String> request, CommSetting link) {
        Map<String, String> out = new LinkedHashMap<>();
        String code = ResultCode.OK;
        CardRead read = lastRead();
        if (!aidl(link)) {
            code = ResultCode.NOT_SUPPORTED;
        } else if (current != null) {
            code = ResultCode.BUSY;
        } else if (read == null || !read.awaitingOnline) {
            code = ResultCode.NO_PENDING_TRANSACTION;
        } else if (read.mode == CardRead.Mode.CHIP && reader().inserted() != read.card) {
            code = ResultCode.CARD_REMOVED;
        } else {
            String answer = request.getOrDefault("OnlineAuthorizationResult", "");
            String responseCode = request.getOrDefault("ResponseCode", "");
            boolean approved = "0".equals(answer);
            String arc = "0".equals(answer) || "1".equals(answer)
                    ? (responseCode.isEmpty() ? (approved ? "00" : "05") : responseCode) : "Z3";
            EmvKernel emv = read.emv;
            emv.put("8A", Hex.ascii(arc));
            String issuerData = request.getOrDefault("IssuerAuthenticationData", "");
            if (!issuerData.isEmpty()) {
                emv.put("91", issuerData);
            }
            emv.generate(read.card, approved ? EmvKernel.TC : EmvKernel.AAC);
            read.awaitingOnline = false;
            out.put("EmvData", emv.tlv(request.get("TagList")));
            out.put("AuthorizationResult", approved ? "0" : "1");
        }
        out.put("ResultCode", code);
        out.put("ResultTxt", ResultCode.text(code));
        return out;
    }

    private void begin(CardSession session, CommSetting link, String timeout100ms) {
        handler.post(() -> {
            if (!aidl(link)) {
                session.refuse(ResultCode.NOT_SUPPORTED);
            } else if (current != null) {
                session.refuse(ResultCode.BUSY);
            } else {
                current = session;
                session.begin(timeoutMillis(timeout100ms, link));
            }
        });
    }

    static boolean aidl(CommSetting link) {
        return link != null && "AIDL".equalsIgnoreCase(link.getType());
    }

    /** The request's time in 100 ms units, else the link's timeout in ms, else a minute. */
    private static long timeoutMillis(String timeout100ms, CommSetting link) {
        if (Hex.digits(timeout100ms) && Long.parseLong(timeout100ms) > 0) {
            return Long.parseLong(timeout100ms) * 100;
        }
        String linkTimeout = link.getTimeOut();
        return Hex.digits(linkTimeout) && Long.parseLong(linkTimeout) > 0 ? Long.parseLong(linkTimeout) : 60_000;
    }

    void ended(CardSession session) {
        if (current == session) {
            current = null;
        }
    }

    synchronized CardRead lastRead() {
        return lastRead;
    }

    synchronized void read(CardRead read) {
        lastRead = read;
    }

    CardReader reader() {
        return terminal.part(CardReader.class);
    }

    SecureKeys keys() {
        return terminal.part(SecureKeys.class);
    }

    void present(CardReader.Entry entry, Card card) {
        handler.post(() -> {
            CardSession session = current;
            if (session != null) {
                session.card(entry, card);
            }
        });
    }

    void removed() {
        handler.post(() -> {
            CardSession session = current;
            if (session != null) {
                session.cardRemoved();
            }
        });
    }

    void key(char key) {
        handler.post(() -> {
            CardSession session = current;
            if (session != null) {
                session.key(key);
            }
        });
    }
}
