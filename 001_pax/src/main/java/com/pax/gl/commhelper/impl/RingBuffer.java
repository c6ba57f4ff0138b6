package com.pax.gl.commhelper.impl;

/**
 * Bounded byte queue between one writer thread and polling readers. Bytes that do not fit are
 * dropped; reads never wait.
 */
public class RingBuffer {

    private final byte[] buf;
    private int head;   // index of the next byte to read
    private int count;  // bytes held

    /**
     * @param capacity the most bytes held at once
     */
    public RingBuffer(int capacity) {
        buf = new byte[capacity];
    }

    /**
     * @return the number of unread bytes
     */
    public synchronized int available() {
        return count;
    }

    /**
     * Copies up to readLen unread bytes into data at offset.
     *
     * @return the number of bytes copied, 0 when empty
     */
    public synchronized int read(byte[] data, int offset, int readLen) {
        int len = Math.min(readLen, count);
        if (len <= 0) {
            return 0;
        }
        int first = Math.min(len, buf.length - head);
        System.arraycopy(buf, head, data, offset, first);
        System.arraycopy(buf, 0, data, offset + first, len - first);
        head = (head + len) % buf.length;
        count -= len;
        return len;
    }

    /**
     * @return all unread bytes, or an empty array
     */
    public synchronized byte[] read() {
        byte[] ret = new byte[count];
        read(ret, 0, ret.length);
        return ret;
    }

    /**
     * Drops every unread byte.
     */
    public synchronized void reset() {
        head = 0;
        count = 0;
    }

    /**
     * Stores the first length bytes of data as far as there is room.
     *
     * @return the number of bytes stored
     */
    public synchronized int write(byte[] data, int length) {
        int len = Math.min(length, buf.length - count);
        if (len <= 0) {
            return 0;
        }
        int tail = (head + count) % buf.length;
        int first = Math.min(len, buf.length - tail);
        System.arraycopy(data, 0, buf, tail, first);
        System.arraycopy(data, first, buf, 0, len - first);
        count += len;
        return len;
    }
}
