package com.zenralix.parallel;

/**
 * Reverses the order of the bytes; doing it twice gives the input back.
 */
public final class ByteScrambler {
    public static byte[] scramble(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }
}
