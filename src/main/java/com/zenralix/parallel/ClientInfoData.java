package com.zenralix.parallel;

/**
 * The app's side of an attestation message (built from model.ClientInfo).
 */
public final class ClientInfoData extends ProtoMessage {
    public String userGroupId;
    public boolean debug;
    public String pkgName;
    public String installerPackageName;
    public String fileMd5;
    public String versionName;
    public int versionCode;
    public String signatureMd5;
    public boolean loginFb;
    public boolean loginGp;
    public boolean loginFbInPs;
    public boolean loginGpInPs;
    public String gpCountry;
    public String psGpCountry;
    public String channel;
    public String channelNetwork;
    public String channelCampaign;
    public String channelAdGroup;
}
