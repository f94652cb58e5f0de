package com.zenralix.parallel.ads;

/**
 * The outcome of resolving an ad's click link to its store page: whether the link led to the
 * expected package (success) and the install referrer was checked (verified), the package id and
 * channel found, and a negative status with a message on failure.
 */
public final class ResolveParams {
    public boolean success;
    public boolean verified;
    public int status;
    public String id;
    public String channel;
    public String referrer;
    public String errorMessage;
}
