/*
 * Stand-in for the terminal's keys and touch screen (a device) as the cardholder uses them: digits
 * typed into the secure field or the PIN pad, delete, enter, and (on the accessibility PIN pad) a
 * touch. The card session that runs (CardSessions) takes each key.
 */
package com.pax.poslink.device;

public final class Keypad {

    static final char DELETE = '<';
    static final char ENTER = '#';
    static final char TOUCH = '*';

    private final Terminal terminal;

    public Keypad(Terminal terminal) {
        this.terminal = terminal;
    }

    /** Types the digits one key at a time. */
    public void type(String digits) {
        for (char c : digits.toCharArray()) {
            if (!Character.isDigit(c)) {
                throw new IllegalArgumentException("not a digit key: " + c);
            }
            press(c);
        }
    }

    public void delete() {
        press(DELETE);
    }

    public void enter() {
        press(ENTER);
    }

    public void touch() {
        press(TOUCH);
    }

    private void press(char key) {
        terminal.part(CardSessions.class).key(key);
    }
}
