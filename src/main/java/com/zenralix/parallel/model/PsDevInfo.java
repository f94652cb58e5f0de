/*
 * Collects device identifiers and the app version name for fastjson, which writes each value under
 * the key named in its JSONField annotation. Callers fill it through the setters, and then toJson
 * produces the string.
 */
package com.zenralix.parallel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * Carried inside RecommendAdRequest, so its keys appear as a nested object under psDevInfo in that
 * request's JSON.
 */
public class PsDevInfo implements JSONConstants {
    @JSONField(name = "imei")
    private String imei;
    @JSONField(name = "androidAdId")
    private String androidAdId;
    @JSONField(name = "androidId")
    private String androidId;
    @JSONField(name = "mac")
    private String mac;
    @JSONField(name = "btMac")
    private String btMac;
    @JSONField(name = "versionName")
    public String versionName;
    @JSONField(name = "fbAid")
    private String fbAid;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidAdId() {
        return androidAdId;
    }

    public void setAndroidAdId(String androidAdId) {
        this.androidAdId = androidAdId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public String getFbAid() {
        return fbAid;
    }

    public void setFbAid(String fbAid) {
        this.fbAid = fbAid;
    }

    @Override
    public String toString() {
        // versionName and imei are concatenated with no separating comma, so the dump reads as
        // versionName='…'imei='…'.
        return "PsDevInfo{" + "versionName='" + versionName + '\'' + "imei='" + imei + '\'' +
               "androidAdId='" + androidAdId + '\'' +
               ", androidId='" + androidId + '\'' +
               ", mac='" + mac + '\'' +
               ", btMac='" + btMac + '\'' +
               ", fbAid='" + fbAid + '\'' +
               '}';
    }

    /**
     * Catches any serialization failure, prints the stack trace and returns null instead of
     * throwing, so every caller has to handle a null result.
     */
    public String toJson() {
        String result = null;
        try {
            result = JSON.toJSONString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
