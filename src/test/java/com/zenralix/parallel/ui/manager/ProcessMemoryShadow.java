package com.zenralix.parallel.ui.manager;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The device's answer to getProcessMemoryInfo, which Robolectric leaves null: 2 MiB of PSS for each process. */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = 2048;
        }
        return infos;
    }
}
