// Stand-in for the com.phantom offer service's ServiceParameter: what the app hands that service
// in one Intent extra. The service itself is a separate app, not to be had here.
package com.phantom;

import java.io.Serializable;

public final class ServiceParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String qaiConfig;
    public String qacConfig;
    public String qaoConfig;
    public String affReportConfig;
    public String policyJson;
    public String defaultPolicyJson;
    public String localPolicyJson;
    public String packageName;
    public String pageId;
    public String urlParameterMapJson;
    public byte[] certificateDigest;
}
