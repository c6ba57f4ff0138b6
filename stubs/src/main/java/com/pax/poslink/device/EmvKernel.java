/*
 * Stand-in for the terminal's EMV kernel (a device): the transaction data of one card read (amount,
 * other amount, currency, date, time, type, unpredictable number, the card's application), the
 * cardholder verification the terminal settles on, the card's cryptograms over that data, and the
 * TLV data it hands out for the tags a request lists.
 */
package com.pax.poslink.device;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EmvKernel {

    /** Tags handed out when a request lists none. */
    static final String DEFAULT_TAGS = "9F02 9F03 5F2A 9A 9F21 9C 9F37 4F 50 82 95 9F34 9F36 9F26 9F27 8A";

    /** CVM results (9F34) of each verification the terminal may settle on. */
    static final String CVM_NONE = "1F0302";
    static final String CVM_SIGNATURE = "1E0300";
    static final String CVM_ONLINE_PIN = "420300";
    static final String CVM_BYPASSED = "3F0001";

    /** Cryptogram information data (9F27). */
    static final String ARQC = "80";
    static final String TC = "40";
    static final String AAC = "00";

    private final Map<String, String> tags = new LinkedHashMap<>();

    /**
     * The transaction data of a request (Amount, CashBackAmt, CurrencyCode, CurrencyExponent,
     * TransactionDate, TransactionTime, TransType) for the card read.
     */
    EmvKernel(Map<String, String> request, CardRead read) {
        String amount = request.getOrDefault("Amount", "0");
        String other = request.getOrDefault("CashBackAmt", "");
        Date now = new Date();
        put("9F02", Hex.numeric(amount, 12));
        put("9F03", Hex.numeric(Hex.digits(other) ? other : "0", 12));
        put("5F2A", Hex.numeric(Hex.digits(request.get("CurrencyCode")) ? request.get("CurrencyCode") : "0", 4));
        put("5F36", Hex.numeric(Hex.digits(request.get("CurrencyExponent")) ? request.get("CurrencyExponent") : "0", 2));
        put("9A", orNow(request.get("TransactionDate"), "yyMMdd", now));
        put("9F21", orNow(request.get("TransactionTime"), "HHmmss", now));
        put("9C", "RETURN".equals(request.get("TransType")) ? "20" : Long.parseLong(tag("9F03")) > 0 ? "09" : "00");
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        put("9F37", Hex.of(unpredictable));
        put("95", "0000000000");
        if (read.app != null) {
            put("4F", read.app.aid);
            put("84", read.app.aid);
            put("50", Hex.ascii(read.app.label));
            put("5F34", "01");
            put("82", "1980");
        }
    }

    void put(String tag, String valueHex) {
        tags.put(tag, valueHex);
    }

    String tag(String tag) {
        return tags.get(tag);
    }

    /** Sets a bit of the terminal verification results (95): byte 1..5, mask. */
    void tvr(int index, int mask) {
        byte[] tvr = Hex.bytes(tags.get("95"));
        tvr[index - 1] |= (byte) mask;
        put("95", Hex.of(tvr));
    }

    /** The card makes a cryptogram of the given kind over the transaction data. */
    void generate(Card card, String cid) {
        put("9F36", Hex.numeric(Integer.toHexString(card.nextAtc()).toUpperCase(), 4));
        put("9F27", cid);
        StringBuilder data = new StringBuilder(cid);
        for (String t : new String[] {"9F02", "9F03", "95", "5F2A", "9A", "9C", "9F37", "9F36", "8A"}) {
            data.append(tags.getOrDefault(t, ""));
        }
        put("9F26", card.cryptogram(data.toString()));
    }

    /** The TLV data of the listed tags the kernel holds, in the order listed. */
    String tlv(String tagList) {
        StringBuilder out = new StringBuilder();
        for (String tag : parseTags(tagList == null || tagList.trim().isEmpty() ? DEFAULT_TAGS : tagList)) {
            String value = tags.get(tag);
            if (value != null) {
                out.append(CardRead.tlv(tag, value));
            }
        }
        return out.toString();
    }

    /** Tags written one after another (BER), with or without separators between them. */
    static List<String> parseTags(String tagList) {
        String hex = tagList.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i + 2 <= hex.length()) {
            int start = i;
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if ((b & 0x1F) == 0x1F) {
                do {
                    b = i + 2 <= hex.length() ? Integer.parseInt(hex.substring(i, i + 2), 16) : 0;
                    i += 2;
                } while ((b & 0x80) != 0);
            }
            out.add(hex.substring(start, Math.min(i, hex.length())));
        }
        return out;
    }

    /**
     * The verification for an amount: none up to the CVM limit a request sets, else the card's
     * (online PIN for a card that asks one, read from its chip or stripe; otherwise signature).
     */
    static String cvm(Map<String, String> request, CardRead read) {
        String limit = request.get("TransactionCVMLimit");
        long amount = Long.parseLong(request.getOrDefault("Amount", "0"));
        if (Hex.digits(limit) && amount <= Long.parseLong(limit)) {
            return CVM_NONE;
        }
        return read.card != null && read.card.asksPin() ? CVM_ONLINE_PIN : CVM_SIGNATURE;
    }

    private static String orNow(String value, String pattern, Date now) {
        return Hex.digits(value) && value.length() == 6 ? value : new SimpleDateFormat(pattern, Locale.UK).format(now);
    }
}
