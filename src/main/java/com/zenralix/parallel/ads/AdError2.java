package com.zenralix.parallel.ads;

/**
 * Why an ad load or a policy fetch failed. Unchecked, since loaders and placements throw it through
 * Future and Runnable methods that declare nothing.
 */
public class AdError2 extends RuntimeException {
    private final byte code;

    public AdError2(String message) {
        this(message, (byte) 0);
    }

    public AdError2(String message, byte code) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "AdError2{code=" + code + ", message=" + getMessage() + "}";
    }
}
