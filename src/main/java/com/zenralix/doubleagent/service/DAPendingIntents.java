/*
 * Caches PendingIntentData keyed by IBinder token, with every access synchronized on the map.
 * addCache creates or updates an entry and starts a periodic sweep on the main looper when the
 * first entry goes in. The sweep drops entries whose pendingIntent or target package is null and
 * then reposts itself. removeCache cancels the sweep once the map is empty.
 */
package com.zenralix.doubleagent.service;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DAPendingIntents {
    /**
     * 1000 * 60 * 5 = 300000 ms, or five minutes between sweeps.
     */
    private static final long GC_INTERVAL = 1000 * 60 * 5;
    private Runnable gc = new Runnable() {
        @Override
        public void run() {
            synchronized (mCachedIntents) {
                Iterator<Map.Entry<IBinder, PendingIntentData>> iterator = mCachedIntents.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<IBinder, PendingIntentData> entry = iterator.next();
                    if (entry.getValue().pendingIntent == null
                            || entry.getValue().pendingIntent.getTargetPackage() == null) {
                        iterator.remove();
                    }
                }
            }
            // Reposting keeps the sweep periodic; only removeCallbacks in removeCache stops it.
            mGCHandler.postDelayed(this, GC_INTERVAL);
        }
    };
    private Handler mGCHandler = new Handler(Looper.getMainLooper());
    private Map<IBinder, PendingIntentData> mCachedIntents = new HashMap<>();

    public void addCache(IBinder token, String virtualPackageName, int uid) {
        synchronized (mCachedIntents) {
            // The sweep is scheduled only when the map is empty before this insert, that is, for
            // the first entry.
            if (mCachedIntents.size() == 0) {
                mGCHandler.postDelayed(gc, GC_INTERVAL);
            }
            PendingIntentData pendingIntentData = mCachedIntents.get(token);
            if (pendingIntentData == null) {
                pendingIntentData = new PendingIntentData(virtualPackageName, token, uid);
                mCachedIntents.put(token, pendingIntentData);
            } else {
                // For a known token the existing object is updated in place, so a
                // PendingIntentData already returned by getCache sees the new package name and
                // uid.
                pendingIntentData.update(virtualPackageName, uid);
            }
        }
    }

    public PendingIntentData getCache(IBinder token) {
        synchronized (mCachedIntents) {
            return mCachedIntents.get(token);
        }
    }

    public void removeCache(IBinder token) {
        synchronized (mCachedIntents) {
            mCachedIntents.remove(token);
            // Cancels the pending sweep once the last entry has been removed.
            if (mCachedIntents.size() == 0) {
                mGCHandler.removeCallbacks(gc);
            }
        }
    }
}
