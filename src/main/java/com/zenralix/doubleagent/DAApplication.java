package com.zenralix.doubleagent;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.IEngineCallBack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The engine's entry points in the host's Application, for every process: the host's engine
 * callback (which answers the host-dependent configuration), the engine's preferences, and the
 * virtual pid of a stub process (-1 in the host's own processes).
 */
public class DAApplication {
    private static IEngineCallBack sEngineCallBack;
    private static Application sApplication;
    private static int sVPid = -1;

    /**
     * The host's answers for the engine; implementations extend this.
     */
    public static abstract class EngineCallBackImpl implements IEngineCallBack {
        /**
         * No guide to the notification-access setting unless the host gives one.
         */
        @Override
        public String getNotificationAccessGuideAction() {
            return null;
        }
    }

    public static void setEngineCallback(IEngineCallBack callBack) {
        sEngineCallBack = callBack;
    }

    public static IEngineCallBack getEngineCallBack() {
        return sEngineCallBack;
    }

    public static void initApplication(Application application) {
        sApplication = application;
        if (sEngineCallBack != null) {
            Configuration.apply(sEngineCallBack);
        }
    }

    /**
     * A stub process (named by Configuration.getProxyProcessName) starts its client here, with the
     * vpid its name carries.
     */
    public static void attachBaseContext(Context base) {
        sVPid = Configuration.getVPidFromProcessName(currentProcessName());
        if (sVPid >= 0) {
            DAClient.initialize(sVPid);
        }
    }

    /**
     * Every process takes the low-memory mode that the engine last stored.
     */
    public static void onCreate(Application application) {
        Configuration.LOW_MEMORY_MODE = getEnginePreference().getBoolean("low_memory_mode", Configuration.LOW_MEMORY_MODE);
    }

    public static int getVPid() {
        return sVPid;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static SharedPreferences getEnginePreference() {
        return sApplication.getSharedPreferences("engine", Context.MODE_PRIVATE);
    }

    public static boolean isLowMemoryMode(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    public static Bitmap getAppTaskIcon(String packageName) {
        return sEngineCallBack != null ? sEngineCallBack.getAppTaskIcon(packageName) : null;
    }

    private static String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end);
        } catch (IOException e) {
            return null;
        }
    }
}
