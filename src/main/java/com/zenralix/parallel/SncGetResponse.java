package com.zenralix.parallel;

/**
 * The nonce to attest; null when the server gave none.
 */
public final class SncGetResponse extends ProtoMessage {
    public byte[] nonce;
}
