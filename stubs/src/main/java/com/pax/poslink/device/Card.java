/*
 * Stand-in (for tests and the example): a payment card as the terminal stand-in's reader sees it.
 * It holds what the card itself carries: account number, expiry (YYMM), cardholder name, service
 * code, its chip applications (AID and label; none for a stripe-only card), the PIN it asks for
 * (none: signature), whether its chip answers, and its own key and transaction counter, from which
 * it computes its cryptograms.
 */
package com.pax.poslink.device;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Card {

    /** One chip application: its AID (hex) and its label. */
    public static final class App {
        public final String aid;
        public final String label;

        App(String aid, String label) {
            this.aid = aid;
            this.label = label;
        }
    }

    private final String pan;
    private final String expiry;
    private final List<App> apps = new ArrayList<>();
    private final byte[] key = new byte[16];
    private String holder = "";
    private String pin;
    private boolean chipFault;
    private int atc;

    /**
     * @param pan    the account number, digits only
     * @param expiry the expiry as the card holds it, YYMM
     */
    public Card(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
        new SecureRandom().nextBytes(key);
    }

    public Card holder(String name) {
        this.holder = name;
        return this;
    }

    /** The PIN the card asks for (verified online); without one the card asks for a signature. */
    public Card pin(String pin) {
        this.pin = pin;
        return this;
    }

    public Card app(String aid, String label) {
        apps.add(new App(aid, label));
        return this;
    }

    /** The chip (or its antenna) does not answer. */
    public Card chipFault() {
        this.chipFault = true;
        return this;
    }

    public String pan() {
        return pan;
    }

    public String expiry() {
        return expiry;
    }

    public String holder() {
        return holder;
    }

    public String serviceCode() {
        return apps.isEmpty() ? "101" : "201";
    }

    public boolean asksPin() {
        return pin != null;
    }

    public List<App> apps() {
        return Collections.unmodifiableList(apps);
    }

    public boolean chipAnswers() {
        return !chipFault;
    }

    /** Track 2 data without sentinels: PAN=YYMM service code, discretionary data. */
    public String track2() {
        return pan + "=" + expiry + serviceCode() + "00000";
    }

    /** Track 1 data without sentinels. */
    public String track1() {
        return "B" + pan + "^" + holder + "^" + expiry + serviceCode() + "00000";
    }

    /** Counts a cryptogram the card makes and gives its transaction counter. */
    synchronized int nextAtc() {
        return ++atc;
    }

    /** The card's application cryptogram (8 bytes, hex) over the transaction data. */
    String cryptogram(String dataHex) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Hex.of(mac.doFinal(Hex.bytes(dataHex))).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
