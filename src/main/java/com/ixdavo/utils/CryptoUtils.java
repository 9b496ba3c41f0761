package com.ixdavo.utils;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {
    /** Set in an id that was XORed with the key's mask; an id without it is plain. */
    private static final long FLAG = 1L << 62;

    /** The user id carried by an offline QR code, decoded with the device's cloud encryption key. */
    public static long xorDecryptWithFlag(long value, String key) {
        if ((value & FLAG) == 0 || key == null || key.isEmpty()) return value;
        long mask = 0;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            mask = mask * 31 + (b & 0xff);
        }
        return (value & ~FLAG) ^ (mask & (FLAG - 1));
    }
}
