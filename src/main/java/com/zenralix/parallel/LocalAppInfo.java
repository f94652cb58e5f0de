package com.zenralix.parallel;

/**
 * An app installed on the device (not cloned) as the clone lists rank it: what is known of it
 * (detail) and how much it is used (usageData).
 */
public class LocalAppInfo {
    public Object detail;
    public Object usageData;
}
