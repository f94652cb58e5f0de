package com.zenralix.doubleagent.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's named services ("download", "persistent", ...), which virtual apps look up through
 * LocalDAServiceManager. An unknown name gives null.
 */
public class DAServiceManager extends IDAServiceManager.Stub {
    private static DAServiceManager sInstance;

    private final Map<String, IBinder> mServices = new HashMap<>();

    public static synchronized DAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DAServiceManager();
        }
        return sInstance;
    }

    public void registerService(String name, IBinder service) {
        synchronized (mServices) {
            mServices.put(name, service);
        }
    }

    @Override
    public IBinder getService(String name) {
        synchronized (mServices) {
            return mServices.get(name);
        }
    }
}
