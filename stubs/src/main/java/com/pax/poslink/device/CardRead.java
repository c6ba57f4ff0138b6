/*
 * Stand-in part of the terminal stand-in: what its last account session read (the card, how it
 * was read, account number, expiry, the chosen chip application, typed CVV and ZIP), kept for the
 * authorization, PIN block and online completion that follow, and the response fields it gives.
 */
package com.pax.poslink.device;

import java.util.Calendar;
import java.util.Map;

final class CardRead {

    /** How the account was read, with the entry mode code the terminal reports for it. */
    enum Mode {
        MANUAL("0"), SWIPE("1"), CONTACTLESS("2"), CHIP("4"), FALLBACK_SWIPE("5");

        final String code;

        Mode(String code) {
            this.code = code;
        }
    }

    final Card card;
    final Mode mode;
    final String pan;
    /** YYMM, "" until a keyed one is entered. */
    String expiry;
    final Card.App app;
    String cvv = "";
    String zip = "";
    /** The kernel data of the card's last cryptogram, null before one. */
    EmvKernel emv;
    /** A first cryptogram asked to go online and waits for the issuer's answer. */
    boolean awaitingOnline;

    CardRead(Card card, Mode mode, Card.App app) {
        this.card = card;
        this.mode = mode;
        this.pan = card.pan();
        this.expiry = card.expiry();
        this.app = app;
    }

    /** A keyed account. */
    CardRead(String pan) {
        this.card = null;
        this.mode = Mode.MANUAL;
        this.pan = pan;
        this.expiry = "";
        this.app = null;
    }

    /** Read by its chip, through contact or contactless (not a stripe-only contactless read). */
    boolean chip() {
        return app != null;
    }

    static String mask(String pan) {
        int keep = pan.length() >= 13 ? 6 : 0;
        StringBuilder sb = new StringBuilder(pan.substring(0, keep));
        for (int i = keep; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(Math.max(keep, pan.length() - 4))).toString();
    }

    /**
     * The response fields of the read; sensitive data go enciphered under the request's key slot
     * (EncryptionFlag "1"), otherwise the tracks go in clear.
     */
    void describe(Map<String, String> request, SecureKeys keys, Map<String, String> out) {
        out.put("EntryMode", mode.code);
        out.put("MaskedPAN", mask(pan));
        out.put("Expiry", expiry.isEmpty() ? "" : expiry.substring(2) + expiry.substring(0, 2));
        out.put("Cardholder", card == null ? "" : card.holder());
        out.put("ServiceCode", card == null ? "" : card.serviceCode());
        StringBuilder sensitive = new StringBuilder();
        sensitive.append(tlv("5A", Hex.compressed(pan)));
        if (!expiry.isEmpty()) {
            sensitive.append(tlv("5F24", expiry + lastDay(expiry)));
        }
        if (card != null) {
            sensitive.append(tlv("57", Hex.compressed(card.track2().replace('=', 'D'))));
        }
        if (!cvv.isEmpty()) {
            sensitive.append(tlv("DF01", Hex.ascii(cvv)));
        }
        if (!zip.isEmpty()) {
            sensitive.append(tlv("DF02", Hex.ascii(zip)));
        }
        String[] enciphered = "1".equals(request.get("EncryptionFlag"))
                ? keys.encipher(request.getOrDefault("KeySLot", "1"), sensitive.toString(), padding(request)) : null;
        out.put("EncryptedSensitiveTLVData", enciphered == null ? "" : enciphered[0]);
        out.put("Ksn", enciphered == null ? "" : enciphered[1]);
        boolean clear = enciphered == null && card != null;
        boolean sentinels = "1".equals(request.get("TrackDataSentinel"));
        out.put("Track1Data", clear ? (sentinels ? "%" + card.track1() + "?" : card.track1()) : "");
        out.put("Track2Data", clear ? (sentinels ? ";" + card.track2() + "?" : card.track2()) : "");
    }

    private static char padding(Map<String, String> request) {
        String pad = request.get("PaddingChar");
        return pad != null && pad.length() == 1 && Character.digit(pad.charAt(0), 16) >= 0 ? pad.charAt(0) : 'F';
    }

    static String tlv(String tag, String value) {
        return tag + Hex.numeric(Integer.toHexString(value.length() / 2).toUpperCase(), 2) + value;
    }

    private static String lastDay(String yymm) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2)) - 1, 1);
        return Hex.numeric(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH)), 2);
    }
}
