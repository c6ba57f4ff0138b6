/*
 * Keeps every written byte in a growable in-memory stream and tracks how far reads have consumed
 * it with an offset, so capacity never limits writes. Reads copy bytes from a snapshot of the
 * stream starting at that offset and then advance it. All public methods are synchronized on the
 * instance.
 */
package com.pax.gl.commhelper.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Unlimited ring buffer.
 */
public class RingBufferEx extends RingBuffer {

    private final ByteArrayOutputStream buffer;
    /**
     * Count of bytes already consumed from the start of buffer; always between 0 and
     * buffer.size().
     */
    private int readOffset;
    private final int chunkSize = 1024;

    /**
     * @param initCapacity ring buffer init capacity
     */
    public RingBufferEx(int initCapacity) {
        super(initCapacity);
        buffer = new ByteArrayOutputStream(initCapacity);
    }

    @Override
    public synchronized int available() {
        // Unread bytes are the total written since the last reset minus those consumed.
        return buffer.toByteArray().length - readOffset;
    }

    @Override
    public synchronized int read(byte[] data, int offset, int readLen) {
        if (readLen <= 0) {
            return 0;
        }
        int len = available();
        // Clamps the request to what is available, so the return value may be smaller than
        // readLen.
        if (readLen > len) {
            readLen = len;
        }
        System.arraycopy(consumeBytes(readLen), 0, data, offset, readLen);

        return readLen;
    }

    @Override
    public synchronized byte[] read() {
        return consumeBytes(-1);
    }

    @Override
    public synchronized void reset() {
        buffer.reset();
        readOffset = 0;
    }

    @Override
    public synchronized int write(byte[] data, int length) {
        // Once the reader has caught up with every written byte, the stream is cleared and the
        // offset zeroed, so memory is reclaimed before appending.
        if (readOffset == buffer.size()) {
            reset();
        }

        buffer.write(data, 0, length);

        try {
            buffer.flush();
        }catch (IOException e){
            e.printStackTrace();
        }

        return length;
    }

    /**
     * Reads and consumes up to expectedLen bytes, or all remaining bytes when expectedLen is not positive.
     */
    private byte[] consumeBytes(int expectedLen) {
        boolean isLengthFixed = expectedLen > 0;
        int len = isLengthFixed ? expectedLen : chunkSize;
        byte[] result = new byte[len];

        int totalRead = 0;

        InputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
        try {
            inputStream.skip(readOffset);

            while (true) {
                int read = inputStream.read(result, totalRead, len);
                if (read == -1) {
                    break;
                }

                totalRead += read;
                // In unlimited mode a full chunk means more may remain. For example, 2500 unread
                // bytes give reads of 1024, 1024 and 452, and the array grows to 3072 before the
                // short read stops the loop.
                if (read < len || isLengthFixed) {
                    break;
                }

                result = Arrays.copyOf(result, result.length + chunkSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        readOffset += totalRead;
        return Arrays.copyOf(result, totalRead);
    }
}
