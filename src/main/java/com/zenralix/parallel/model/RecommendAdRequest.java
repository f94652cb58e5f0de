/*
 * Assembles the body of a recommendation request: the nested PsDevInfo, client and device info
 * objects, sets and a list of package names, the name in psAppQuit and a page id. Callers fill it
 * through the setters, and toJson serializes it with fastjson under the keys given in each
 * JSONField.
 */
package com.zenralix.parallel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.List;
import java.util.Set;

public class RecommendAdRequest implements JSONConstants, EscapeProguard {
    @JSONField(name = "psDevInfo")
    private PsDevInfo psDevInfo;

    public PsDevInfo getPsDevInfo() {
        return psDevInfo;
    }

    public void setPsDevInfo(PsDevInfo psDevInfo) {
        this.psDevInfo = psDevInfo;
    }

    /**
     * osPkgs, osNewPkg and osRunning are Sets, so a name given twice is serialized once. With a
     * HashSet the names come out in no fixed order.
     */
    @JSONField(name = "osPkgs")
    private Set<String> osPkgs;

    @JSONField(name = "clientInfo")
    private AdClientInfo clientInfo;

    @JSONField(name = "deviceInfo")
    private AdDeviceInfo deviceInfo;

    @JSONField(name = "osNewPkg")
    private Set<String> osNewPkg;

    /**
     * Being a primitive, pageId is serialized as 0 when setPageId was never called. The object and
     * collection fields stay null until set and are left out by fastjson's default output.
     */
    @JSONField(name = "pageId")
    private int pageId;
    @JSONField(name = "psAppQuit")
    private String psAppQuit;

    /**
     * psApps is a List, unlike the other package collections, so its order and any duplicates are
     * kept in the JSON.
     */
    @JSONField(name = "psApps")
    private List<String> psApps;

    @JSONField(name = "osRunning")
    private Set<String> osRunning;

    public Set<String> getOsNewPkg() {
        return osNewPkg;
    }

    public void setOsNewPkg(Set<String> osNewPkg) {
        this.osNewPkg = osNewPkg;
    }

    public String getPsAppQuit() {
        return psAppQuit;
    }

    public void setPsAppQuit(String psAppQuit) {
        this.psAppQuit = psAppQuit;
    }

    public List<String> getPsApps() {
        return psApps;
    }

    public void setPsApps(List<String> psApps) {
        this.psApps = psApps;
    }

    public Set<String> getOsRunning() {
        return osRunning;
    }

    public void setOsRunning(Set<String> osRunning) {
        this.osRunning = osRunning;
    }

    public AdClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(AdClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public AdDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(AdDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Set<String> getOsPkgs() {
        return osPkgs;
    }

    public void setOsPkgs(Set<String> osPkgs) {
        this.osPkgs = osPkgs;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Works like PsDevInfo.toJson: a serialization failure is printed and gives null, which the
     * caller must check before sending the request.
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
