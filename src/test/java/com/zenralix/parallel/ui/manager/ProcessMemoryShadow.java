package com.zenralix.parallel.ui.manager;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The activity manager service as a device's answers getProcessMemoryInfo, where Robolectric's
 * answers null: 2 MiB of PSS for each process. Only the static service is shadowed, so the engine's
 * ActivityManager made under another test's shadows still serves.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        final IActivityManager none = ReflectionHelpers.createNullProxy(IActivityManager.class);
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getProcessMemoryInfo")) {
                        return method.invoke(none, args);
                    }
                    Debug.MemoryInfo[] infos = new Debug.MemoryInfo[((int[]) args[0]).length];
                    for (int i = 0; i < infos.length; i++) {
                        infos[i] = new Debug.MemoryInfo();
                        infos[i].dalvikPss = 2048;
                    }
                    return infos;
                });
    }
}
