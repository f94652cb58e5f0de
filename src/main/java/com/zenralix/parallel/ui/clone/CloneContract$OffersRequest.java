/*
 * Request body for the getlocalads call: the loader fills its fields and toJson serializes it with
 * fastjson, each field under the name its @JSONField annotation gives. The getters and setters
 * expose the properties fastjson writes, and toString renders every field on one line.
 */
package com.zenralix.parallel.ui.clone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.parallel.model.AdClientInfo;
import com.zenralix.parallel.model.AdDeviceInfo;
import com.zenralix.parallel.model.JSONConstants;
import com.zenralix.parallel.model.PsDevInfo;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.List;
import java.util.Set;

public class CloneContract$OffersRequest implements JSONConstants, EscapeProguard
{
    @JSONField(name = "clientInfo")
    private AdClientInfo clientInfo;

    @JSONField(name = "deviceInfo")
    private AdDeviceInfo deviceInfo;

    @JSONField(name = "psDevInfo")
    private PsDevInfo psDevInfo;

    /**
     * A set, so a package reported twice by the OS lookup is sent once.
     */
    @JSONField(name = "osPkgs")
    private Set<String> osPkgs;

    /**
     * Package names from PackageClient's user package list; the loader sends an empty list when
     * that list is null.
     */
    @JSONField(name = "psApps")
    private List<String> psApps;

    /**
     * 1 when the loader serves the secondary entry, 0 otherwise.
     */
    @JSONField(name = "entryType")
    private int entryType;

    public AdClientInfo getClientInfo()
    {
        return this.clientInfo;
    }

    public void setClientInfo(final AdClientInfo clientInfo)
    {
        this.clientInfo = clientInfo;
    }

    public AdDeviceInfo getDeviceInfo()
    {
        return this.deviceInfo;
    }

    public void setDeviceInfo(final AdDeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns the JSON text, or null when serialization throws; the exception is printed, not
     * rethrown, and the null goes straight into the request body.
     */
    public String toJson()
    {
        String s = null;
        try
        {
            s = JSON.toJSONString(this);
            return s;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return s;
    }

    public Set<String> getOsPkgs()
    {
        return this.osPkgs;
    }

    public void setOsPkgs(final Set<String> osPkgs)
    {
        this.osPkgs = osPkgs;
    }

    public int getEntryType()
    {
        return this.entryType;
    }

    public void setEntryType(final int entryType)
    {
        this.entryType = entryType;
    }

    public List<String> getPsApps()
    {
        return this.psApps;
    }

    public void setPsApps(final List<String> psApps)
    {
        this.psApps = psApps;
    }

    public void setPsDevInfo(final PsDevInfo psDevInfo)
    {
        this.psDevInfo = psDevInfo;
    }

    public PsDevInfo getPsDevInfo()
    {
        return psDevInfo;
    }

    @Override
    public String toString()
    {
        return "OffersRequest{" +
                "clientInfo=" + clientInfo +
                ", deviceInfo=" + deviceInfo +
                ", psDevInfo=" + psDevInfo +
                ", osPkgs=" + osPkgs +
                ", psApps=" + psApps +
                ", entryType=" + entryType +
                '}';
    }
}
