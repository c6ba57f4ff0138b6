/*
 * Stand-in for the terminal's card reader (a device): a test or the example presents a card to it
 * by swiping, inserting or tapping it, and takes an inserted card out again. The card session that
 * runs (CardSessions) reads what is presented.
 */
package com.pax.poslink.device;

public final class CardReader {

    /** How a card was presented. */
    public enum Entry { SWIPE, INSERT, TAP }

    private final Terminal terminal;
    private Card inserted;

    public CardReader(Terminal terminal) {
        this.terminal = terminal;
    }

    public void swipe(Card card) {
        terminal.part(CardSessions.class).present(Entry.SWIPE, card);
    }

    public void insert(Card card) {
        synchronized (this) {
            inserted = card;
        }
        terminal.part(CardSessions.class).present(Entry.INSERT, card);
    }

    public void tap(Card card) {
        terminal.part(CardSessions.class).present(Entry.TAP, card);
    }

    /** Takes the inserted card out. */
    public void remove() {
        synchronized (this) {
            inserted = null;
        }
        terminal.part(CardSessions.class).removed();
    }

    /** The card in the chip slot, or null. */
    public synchronized Card inserted() {
        return inserted;
    }
}
