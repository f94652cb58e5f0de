package com.zenralix.parallel;

/**
 * code 0 when the report was taken; nextCheckDelay is the seconds until the next check.
 */
public final class SncPutResponse extends ProtoMessage {
    public int code;
    public long nextCheckDelay;
}
