/*
 * Stand-in for the terminal's secure key store (a device): the keys of its key slots (slot "1" for
 * card data, slot "2" for PINs, both made at random when the terminal is made) and for each slot
 * its key serial number, whose counter goes up with each use. A per-use key is derived from the
 * slot key and the KSN; PINs become ISO 9564 format 0 blocks enciphered under it, card data is
 * enciphered under it in CBC mode.
 */
package com.pax.poslink.device;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureKeys {

    private static final class Slot {
        final byte[] key = new byte[16];
        final String ksnPrefix;
        int counter;

        Slot(SecureRandom random) {
            random.nextBytes(key);
            byte[] prefix = new byte[7];
            random.nextBytes(prefix);
            ksnPrefix = Hex.of(prefix);
        }
    }

    private final Map<String, Slot> slots = new HashMap<>();

    public SecureKeys(Terminal terminal) {
        SecureRandom random = new SecureRandom();
        slots.put("1", new Slot(random));
        slots.put("2", new Slot(random));
    }

    /**
     * @return the enciphered ISO format 0 PIN block and the KSN it was made under, or null when
     * the slot holds no key
     */
    synchronized String[] pinBlock(String slot, String pin, String pan) {
        String pinField = Hex.numeric(Integer.toHexString(pin.length()), 2).substring(1) + pin;
        pinField = ("0" + pinField + "FFFFFFFFFFFFFFFF").substring(0, 16);
        String panDigits = pan.substring(0, pan.length() - 1);
        String panField = "0000" + Hex.numeric(panDigits, 12);
        byte[] block = Hex.bytes(pinField);
        byte[] panBytes = Hex.bytes(panField);
        for (int i = 0; i < block.length; i++) {
            block[i] ^= panBytes[i];
        }
        return encipher(slot, block);
    }

    /**
     * @param pad the hex digit the data is padded with to whole cipher blocks
     * @return the enciphered data and the KSN it was made under, or null when the slot holds no key
     */
    synchronized String[] encipher(String slot, String dataHex, char pad) {
        StringBuilder data = new StringBuilder(dataHex);
        while (data.length() % 16 != 0) {
            data.append(pad);
        }
        return encipher(slot, Hex.bytes(data.toString()));
    }

    private String[] encipher(String slotName, byte[] data) {
        Slot slot = slots.get(slotName);
        if (slot == null) {
            return null;
        }
        slot.counter++;
        String ksn = slot.ksnPrefix + Hex.numeric(Integer.toHexString(slot.counter).toUpperCase(), 6);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(slot.key, "HmacSHA256"));
            byte[] useKey = new byte[24];
            System.arraycopy(mac.doFinal(Hex.bytes(ksn)), 0, useKey, 0, 24);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(useKey, "DESede"), new IvParameterSpec(new byte[8]));
            return new String[] {Hex.of(cipher.doFinal(data)), ksn};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
