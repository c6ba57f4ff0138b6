/*
 * Stand-in for the payment terminal itself (a device that cannot be had here). It holds one
 * instance of each of its parts (SystemInfo, PaymentApp, FileStore, SystemBars, ReceiptPrinter,
 * PinPad, ...), each made on first use from its (Terminal) constructor, so a new part class can be
 * added beside the others without changing this one. Tests give the terminal its input through
 * its parts, e.g. Terminal.current().part(FileStore.class).put(...), and start from a fresh device
 * with Terminal.replace().
 */
package com.pax.poslink.device;

import java.util.HashMap;
import java.util.Map;

public final class Terminal {

    private static Terminal current = new Terminal();

    private final Map<Class<?>, Object> parts = new HashMap<>();

    public static synchronized Terminal current() {
        return current;
    }

    /** Puts a new terminal in place of the current one (all parts in their first state). */
    public static synchronized Terminal replace() {
        current = new Terminal();
        return current;
    }

    public synchronized <T> T part(Class<T> type) {
        Object part = parts.get(type);
        if (part == null) {
            try {
                part = type.getConstructor(Terminal.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a terminal part: " + type.getName(), e);
            }
            parts.put(type, part);
        }
        return type.cast(part);
    }
}
