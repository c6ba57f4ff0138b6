/*
 * Stand-in for the terminal's file storage: the files it holds (by name), their checksums (CRC-32
 * of the content, 8 upper-case hex digits) and its capacity, which a file that does not fit is
 * refused by.
 */
package com.pax.poslink.device;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public final class FileStore {

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private long capacity = 64L << 20;

    public FileStore(Terminal terminal) {
    }

    public synchronized void setCapacity(long bytes) {
        capacity = bytes;
    }

    /** Stores the file, replacing one of the same name; false when it does not fit. */
    public synchronized boolean put(String name, byte[] content) {
        byte[] old = files.get(name);
        long used = 0;
        for (byte[] f : files.values()) {
            used += f.length;
        }
        if (used - (old == null ? 0 : old.length) + content.length > capacity) {
            return false;
        }
        files.put(name, content.clone());
        return true;
    }

    public synchronized byte[] get(String name) {
        byte[] content = files.get(name);
        return content == null ? null : content.clone();
    }

    /** The checksum of the file held under the name, or null when the terminal holds none. */
    public synchronized String checksum(String name) {
        byte[] content = files.get(name);
        if (content == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(content);
        return String.format(Locale.ROOT, "%08X", crc.getValue());
    }
}
