package com.zenralix.parallel;

/**
 * Reports an attestation: status 0 with the token as result, or a negative status with the error.
 */
public final class SncPutRequestData extends ProtoMessage {
    public ClientInfoData clientInfo;
    public DeviceInfoData deviceInfo;
    public int status;
    public String result;
}
