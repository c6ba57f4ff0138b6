/*
 * Stand-in for the terminal's port API (present only on the payment terminal), loaded by name and
 * called by reflection from 002's POSApiPortManager; only the members it calls. Each known channel
 * (COM1 0, COM2 1, PINPAD 3, USBDEV 11, Q20 19) behaves like a port with a loopback plug: the bytes
 * sent on an open channel come back as its received data. Failures throw PortException with the
 * port API's codes (2 invalid channel, 3 not open, -16 already open, -255 nothing received in time).
 */
package com.pax.api;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PortManager {
    private static final byte[] CHANNELS = {0, 1, 3, 11, 19};
    private static final PortManager INSTANCE = new PortManager();

    /** Received data waiting on each open channel. */
    private final Map<Byte, ByteArrayOutputStream> open = new HashMap<>();

    public static PortManager getInstance() {
        return INSTANCE;
    }

    public synchronized void portOpen(byte channel, String attr) throws PortException {
        checkChannel(channel);
        if (open.containsKey(channel)) {
            throw new PortException(PortException.OCCUPIED);
        }
        open.put(channel, new ByteArrayOutputStream());
    }

    public synchronized void portClose(byte channel) throws PortException {
        checkChannel(channel);
        open.remove(channel);
    }

    public synchronized void portSends(byte channel, byte[] data) throws PortException {
        pending(channel).write(data, 0, data.length);
        notifyAll();
    }

    /**
     * Waits up to timeoutMs for expLen bytes and returns those that arrived (at most expLen).
     */
    public synchronized byte[] portRecvs(byte channel, int expLen, int timeoutMs) throws PortException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (pending(channel).size() < expLen && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        ByteArrayOutputStream buffer = pending(channel);
        if (buffer.size() == 0) {
            throw new PortException(PortException.RECV_TIMEOUT);
        }
        byte[] all = buffer.toByteArray();
        int n = Math.min(expLen, all.length);
        byte[] out = new byte[n];
        System.arraycopy(all, 0, out, 0, n);
        buffer.reset();
        buffer.write(all, n, all.length - n);
        return out;
    }

    public synchronized void portReset(byte channel) throws PortException {
        pending(channel).reset();
    }

    public synchronized int portAvailableDataLen(byte channel) throws PortException {
        return pending(channel).size();
    }

    private static void checkChannel(byte channel) throws PortException {
        for (byte known : CHANNELS) {
            if (known == channel) {
                return;
            }
        }
        throw new PortException(PortException.INVALID_CHANNEL);
    }

    private ByteArrayOutputStream pending(byte channel) throws PortException {
        checkChannel(channel);
        ByteArrayOutputStream buffer = open.get(channel);
        if (buffer == null) {
            throw new PortException(PortException.NOT_OPEN);
        }
        return buffer;
    }
}
