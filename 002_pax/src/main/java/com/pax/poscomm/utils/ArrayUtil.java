package com.pax.poscomm.utils;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@Keep
public class ArrayUtil {
    /**
     * True for an empty array as well as an all-zero one.
     */
    public static boolean isArrayClean(byte[] data) {
        for (byte b : data) {
            if (b != 0x00) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method to count number of occurrences of one byte within an array.
     * @param array the byte-array.
     * @param occurByte the byte to count.
     * @return number of occurrences.
     */
    public static int countOccurrences(Byte[] array, Byte occurByte) {
        // Elements are compared with equals, so a null element in the array throws.
        int count = 0;
        for (Byte aByte : array) {
            if (aByte.equals(occurByte)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Convert a list of Byte to a byte array.
     * @param list List of bytes.
     * @return The byte array.
     */
    public static byte[] byteListToArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Add bytes to byte-list.
     * @param byteList the target list.
     * @param bytes the bytes to be added.
     */
    public static void addByteArray(List<Byte> byteList, byte[] bytes) {
        addByteArray(byteList, bytes, 0, bytes.length);
    }

    /**
     * Add bytes to byte-list.
     * @param byteList the target list.
     * @param bytes the bytes to be added.
     * @param beginIndex beginning index.
     * @param lengthToIndex the end index (exclusive).
     */
    public static void addByteArray(List<Byte> byteList,
                                    byte[] bytes, int beginIndex, int lengthToIndex) {
        // Copies indices beginInboundIndex up to but not including lengthToIndex; despite the name
        // it is an end index, so (2, 5) adds three bytes.
        for (int i = beginIndex; i < lengthToIndex; i++) {
            byteList.add(bytes[i]);
        }
    }

    /**
     * Get keys list from a specific map by a given value.
     * <p>
     * Note that there can be several keys for one value. This method will
     * return all keys linked to the value as a list
     * </p>
     * @param map the map to get keys from
     * @param value the expected value
     * @param <K> map key type
     * @param <V> map value type
     * @return all linked keys
     */
    public static <K, V>  List<K> getKeyListFromValue(Map<K, V> map, V value) {
        List<K> keyList = new ArrayList<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // A null map value throws here even when the searched value is null.
            if (entry.getValue().equals(value)) {
                keyList.add(entry.getKey());
            }
        }
        return keyList;
    }

    /**
     * Compares distinct matches against the raw size of subList, so a subList holding a duplicate,
     * like [a, a], is never reported as contained.
     */
    public static <T> boolean listContainsSubList(List<T> origList, List<T> subList) {
        HashSet set = new HashSet(origList);
        set.retainAll(subList);
        return set.size() == subList.size();
    }
}
