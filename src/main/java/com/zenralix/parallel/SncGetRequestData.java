package com.zenralix.parallel;

/**
 * Asks the attestation server for a nonce.
 */
public final class SncGetRequestData extends ProtoMessage {
    public ClientInfoData clientInfo;
    public DeviceInfoData deviceInfo;
}
