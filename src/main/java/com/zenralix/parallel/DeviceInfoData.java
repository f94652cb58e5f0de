package com.zenralix.parallel;

/**
 * The device's side of an attestation message (built from model.DeviceInfo).
 */
public final class DeviceInfoData extends ProtoMessage {
    public int isRtl;
    public String model;
    public String product;
    public String vendor;
    public int resolutionWidth;
    public int resolutionHeight;
    public int sdkInt;
    public String osVersion;
    public String fingerprint;
    public String configLanguage;
    public String userAgent;
    public String deviceCountry;
    public String localLanguage;
    public int networkType;
    public String networkCountry;
    public String netCarrier;
    public String clientIp;
    public int timezoneOffset;
    public String timezoneId;
    public double longitude;
    public double latitude;
    public String androidAdId;
    public String androidId;
    public String imei;
    public String mac;
    public String btMac;
    public String fbAid;
    public boolean vpnConnected;
    public double locationLatitude;
    public double locationLongitude;
    public String rawDeviceCountry;
}
