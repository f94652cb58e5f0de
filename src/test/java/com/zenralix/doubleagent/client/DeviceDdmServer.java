package com.zenralix.doubleagent.client;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's debug-monitor link, which a process uses to announce its name: Robolectric has no
 * native side for it, and with no debugger attached a device sends nothing either.
 */
@Implements(className = "org.apache.harmony.dalvik.ddmc.DdmServer", isInAndroidSdk = false)
public class DeviceDdmServer {
    @Implementation
    protected static void nativeSendChunk(int type, byte[] data, int offset, int length) {
    }
}
