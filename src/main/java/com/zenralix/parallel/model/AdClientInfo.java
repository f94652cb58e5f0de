/*
 * Plain data holder describing the installed app and where it came from, turned into a JSON string
 * with fastjson by toJson. Each private field carries a JSONField whose name equals the field
 * name, so the JSON key stays fixed even if the Java field is renamed. Getters and setters only
 * copy values; nothing is validated, and unset fields keep Java's defaults.
 */
package com.zenralix.parallel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class AdClientInfo implements JSONConstants {

    @JSONField(name = "gpCountry")
    private String gpCountry;
    @JSONField(name = "channel")
    private String channel;
    @JSONField(name = "fileMD5")
    private String fileMD5;
    @JSONField(name = "pkgName")
    private String pkgName;
    @JSONField(name = "signatureMD5")
    private String signatureMD5;
    /**
     * Primitive fields such as versionCode always carry a value, 0 or false when never set, while
     * unset String fields stay null.
     */
    @JSONField(name = "versionCode")
    private int versionCode;
    @JSONField(name = "versionName")
    private String versionName;
    /**
     * The four login flags are independent booleans, two plain and two with the InPS suffix, each
     * false until set.
     */
    @JSONField(name = "isLoginFB")
    private boolean isLoginFB;
    @JSONField(name = "isLoginGP")
    private boolean isLoginGP;
    @JSONField(name = "isLoginFBInPS")
    private boolean isLoginFBInPS;
    @JSONField(name = "isLoginGPInPS")
    private boolean isLoginGPInPS;
    @JSONField(name = "installerPackageName")
    private String installerPackageName;
    @JSONField(name = "psGpCountry")
    private String psGpCountry;
    @JSONField(name = "channelNetwork")
    private String channelNetwork;
    @JSONField(name = "channelCampaign")
    private String channelCampaign;
    @JSONField(name = "channelAdGroup")
    private String channelAdGroup;
    /**
     * userGroupId is an int, so an unset group reads as 0.
     */
    @JSONField(name = "userGroupId")
    private int userGroupId;
    /**
     * Set only through setDebug; nothing here derives it.
     */
    @JSONField(name = "debug")
    private boolean debug;

    public String getGpCountry() {
        return gpCountry;
    }

    public void setGpCountry(String gpCountry) {
        this.gpCountry = gpCountry;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getSignatureMD5() {
        return signatureMD5;
    }

    public void setSignatureMD5(String signatureMD5) {
        this.signatureMD5 = signatureMD5;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isLoginFB() {
        return isLoginFB;
    }

    /**
     * The setter drops the is prefix, setLoginFB for isLoginFB, so bean-style tools see a property
     * named loginFB.
     */
    public void setLoginFB(boolean loginFB) {
        isLoginFB = loginFB;
    }

    public boolean isLoginGP() {
        return isLoginGP;
    }

    public void setLoginGP(boolean loginGP) {
        isLoginGP = loginGP;
    }

    public boolean isLoginFBInPS() {
        return isLoginFBInPS;
    }

    public void setLoginFBInPS(boolean loginFBInPS) {
        isLoginFBInPS = loginFBInPS;
    }

    public boolean isLoginGPInPS() {
        return isLoginGPInPS;
    }

    public void setLoginGPInPS(boolean loginGPInPS) {
        isLoginGPInPS = loginGPInPS;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public String toString() {
        // installerPackageName and the fields after it are printed without surrounding quotes,
        // unlike the strings before them.
        return "AdClientInfo{" +
                "gpCountry='" + gpCountry + '\'' +
                ", channel='" + channel + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", signatureMD5='" + signatureMD5 + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", isLoginFB=" + isLoginFB +
                ", isLoginGP=" + isLoginGP +
                ", isLoginFBInPS=" + isLoginFBInPS +
                ", installerPackageName=" + installerPackageName +
                ", psGpCountry=" + psGpCountry +
                ", channelNetwork=" + channelNetwork +
                ", channelCampaign=" + channelCampaign +
                ", channelAdGroup=" + channelAdGroup +
                ", userGroupId=" + userGroupId +
                ", debug=" + debug +
                '}';
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    public String getPsGpCountry() {
        return psGpCountry;
    }

    public void setPsGpCountry(String psGpCountry) {
        this.psGpCountry = psGpCountry;
    }

    public String getChannelNetwork() {
        return channelNetwork;
    }

    public void setChannelNetwork(String channelNetwork) {
        this.channelNetwork = channelNetwork;
    }

    public String getChannelCampaign() {
        return channelCampaign;
    }

    public void setChannelCampaign(String channelCampaign) {
        this.channelCampaign = channelCampaign;
    }

    public String getChannelAdGroup() {
        return channelAdGroup;
    }

    public void setChannelAdGroup(String channelAdGroup) {
        this.channelAdGroup = channelAdGroup;
    }

    /**
     * Setter and getter for userGroupId are plain copies like the others.
     */
    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    /**
     * Returns the fastjson text of this object, or null if serialization throws; the exception is
     * only printed, so callers must be ready for null.
     */
    public String toJson() {
        String jsonData = null;
        try {
            jsonData = JSON.toJSONString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }

}
