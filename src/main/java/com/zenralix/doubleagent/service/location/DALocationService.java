/*
 * Relays location updates from network and fused location provider services to client listeners
 * and PendingIntents, with one set of update records per provider. systemReady finds which
 * provider services resolve, and connectProviders binds them on the first update request or on
 * MSG_CONNECT. Each connection's onServiceConnected then pushes its pending records through
 * applyRequirementsLocked. Locations come back through reportLocation, are cached for
 * getLastLocation and are fanned out to each record, and records whose delivery throws are
 * dropped. The record sets and provider references are changed only while holding this object's
 * monitor.
 */
package com.zenralix.doubleagent.service.location;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Geofence;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.WorkSource;
import android.text.TextUtils;

import com.android.internal.location.ILocationProvider;
import com.android.internal.location.ProviderRequest;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAPackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DALocationService extends IDALocationService.Stub {

    /**
     * Two network provider actions are tried in order by systemReady, v2 first and v3 only if v2
     * does not resolve.
     */
    private static final String NETWORK_LOCATION_SERVICE_V2_ACTION = "com.android.location.service.v2.NetworkLocationProvider";
    private static final String NETWORK_LOCATION_SERVICE_V3_ACTION = "com.android.location.service.v3.NetworkLocationProvider";
    private static final String FUSED_LOCATION_SERVICE_ACTION = "com.android.location.service.FusedLocationProvider";

    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;

    /**
     * Runs on the main looper, so connect and disconnect requests from onGMSStarted and
     * onGMSStopped take effect one at a time, in the order they were posted.
     */
    class LocationHandler extends Handler {

        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    connectProviders();
                    break;
                case MSG_DISCONNECT:
                    disconnectProviders();
                    break;
            }
        }
    }

    /**
     * One client's registration: either a listener, a PendingIntent or both, plus the request
     * whose provider name and interval are read through reflection at construction.
     */
    class UpdateRecord {
        public String packageName;
        public ILocationListener listener;
        public PendingIntent intent;
        public long interval;
        public LocationRequest request;
        public String provider;

        public UpdateRecord(String name, ILocationListener l, PendingIntent pi, LocationRequest r) {
            packageName = name;
            listener = l;
            intent = pi;
            request = r;
            provider = Reflection.android.location.LocationRequest.mProvider.get(request);
            interval = Reflection.android.location.LocationRequest.mInterval.get(request);
        }

        /**
         * Builds a lookup key only; equals ignores request and interval, so removeUpdates can find
         * a stored record without them.
         */
        public UpdateRecord(String name, ILocationListener l, PendingIntent pi) {
            packageName = name;
            listener = l;
            intent = pi;
        }

        /**
         * Two records match when their listeners wrap the same binder or their PendingIntents are
         * equal. So a new request from the same listener replaces the old one instead of adding a
         * second record.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UpdateRecord record = (UpdateRecord) o;
            return (listener != null && record.listener != null && listener.asBinder() == record.listener.asBinder()) ||
                    (intent != null && record.intent != null && intent.equals(record.intent));
        }

        @Override
        public int hashCode() {
            // Records can be equal on either field alone, so all of them share one hash.
            return 0;
        }
    }

    private DAActivityManager mActivityManager;
    private LocationHandler mHandler;

    private Intent mFusedIntent;
    private ILocationProvider mFusedProvider;
    private Set<UpdateRecord> mFusedRequests;
    /**
     * On connect, records queued while unbound are pushed to the provider at once, so requests
     * made before binding are not lost.
     */
    private ServiceConnection mFusedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DALocationService.this) {
                mFusedProvider = ILocationProvider.Stub.asInterface(service);
                if (mFusedRequests.size() > 0) {
                    applyRequirementsLocked(mFusedProvider, mFusedRequests);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DALocationService.this) {
                mFusedProvider = null;
            }
        }
    };

    private Intent mNetworkIntent;
    private ILocationProvider mNetworkProvider;
    private Set<UpdateRecord> mNetworkRequests;
    private ServiceConnection mNetworkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DALocationService.this) {
                mNetworkProvider = ILocationProvider.Stub.asInterface(service);
                if (mNetworkRequests.size() > 0) {
                    applyRequirementsLocked(mNetworkProvider, mNetworkRequests);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DALocationService.this) {
                mNetworkProvider = null;
            }
        }
    };

    private Location mLastFusedLocation;
    private long mLastFusedStatusUpdateTime;
    private Location mLastNetworkLocation;
    private long mLastNetworkStatusUpdateTime;

    /**
     * True from the first bind until disconnectProviders. It keeps repeated connectProviders calls
     * from binding the same services twice.
     */
    private boolean started;

    public DALocationService(DAActivityManager activityManager) {
        mActivityManager = activityManager;
        mFusedRequests = new HashSet<>();
        mNetworkRequests = new HashSet<>();
        mHandler = new LocationHandler(Looper.getMainLooper());
    }

    /**
     * Must run before connectProviders, which binds only the intents found here; a provider whose
     * action does not resolve stays null and isProviderSupported reports it unsupported.
     */
    public void systemReady() {
        DAPackageManager packageManager = mActivityManager.getPackageManager();
        Intent intent = new Intent(NETWORK_LOCATION_SERVICE_V2_ACTION);
        intent.setPackage("com.google.android.gms");
        if (packageManager.resolveService(0, intent, 0) == null) {
            intent.setAction(NETWORK_LOCATION_SERVICE_V3_ACTION);
            if (packageManager.resolveService(0, intent, 0) != null) {
                // The intent is copied because the same object is mutated by the setAction calls
                // that follow; storing it directly would leave the network intent holding the
                // fused action.
                mNetworkIntent = new Intent(intent);
            }
        } else {
            mNetworkIntent = new Intent(intent);
        }
        // The fused lookup reuses the intent, with its package restriction, after the network
        // actions were tried.
        intent.setAction(FUSED_LOCATION_SERVICE_ACTION);
        if (packageManager.resolveService(0, intent, 0) != null) {
            mFusedIntent = new Intent(intent);
        }
    }

    /**
     * Both callbacks only post a message; the binding work itself runs later on the main looper.
     */
    public void onGMSStarted() {
        mHandler.sendEmptyMessage(MSG_CONNECT);
    }

    public void onGMSStopped() {
        mHandler.sendEmptyMessage(MSG_DISCONNECT);
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, ILocationListener listener, PendingIntent intent, String packageName) {
        UpdateRecord record = new UpdateRecord(packageName, listener, intent, request);

        Set<UpdateRecord> records;
        ILocationProvider provider;
        // Any provider name other than "fused", including null, is routed to the network provider
        // and its record set.
        if (TextUtils.equals(record.provider, "fused")) {
            provider = mFusedProvider;
            records = mFusedRequests;
        } else {
            provider = mNetworkProvider;
            records = mNetworkRequests;
        }
        synchronized (this) {
            // The record is kept even when no provider is bound yet. onServiceConnected applies it
            // later. An earlier record for the same listener or intent is replaced, in either set.
            if (mFusedRequests.remove(record) && records != mFusedRequests && mFusedProvider != null)
                applyRequirementsLocked(mFusedProvider, mFusedRequests);
            if (mNetworkRequests.remove(record) && records != mNetworkRequests && mNetworkProvider != null)
                applyRequirementsLocked(mNetworkProvider, mNetworkRequests);
            records.add(record);
            if (provider != null)
                applyRequirementsLocked(provider, records);
        }
        // Binds the providers if this is the first request since start or since the last
        // disconnect; otherwise it returns at once.
        connectProviders();
    }

    @Override
    public void removeUpdates(ILocationListener listener, PendingIntent intent, String packageName) {
        // Removing from both sets covers a record whichever provider it was filed under; the
        // provider is re-told its merged request only when a record was actually removed.
        UpdateRecord record = new UpdateRecord(packageName, listener, intent);
        synchronized (this) {
            if (mFusedRequests.remove(record) && mFusedProvider != null) {
                applyRequirementsLocked(mFusedProvider, mFusedRequests);
            }
            if (mNetworkRequests.remove(record) && mNetworkProvider != null) {
                applyRequirementsLocked(mNetworkProvider, mNetworkRequests);
            }
        }
    }

    @Override
    public void requestGeofence(LocationRequest request, Geofence geofence, PendingIntent intent, String packageName) {

    }

    @Override
    public void removeGeofence(Geofence fence, PendingIntent intent, String packageName) {
    }

    @Override
    public Location getLastLocation(LocationRequest request, String packageName) {
        Location location;
        // The cached location is the last one the matching provider reported; a copy is returned
        // so callers cannot change the cached object.
        if (TextUtils.equals(Reflection.android.location.LocationRequest.mProvider.get(request), "fused")) {
            location = mLastFusedLocation;
        } else {
            location = mLastNetworkLocation;
        }
        return location != null ? new Location(location) : null;
    }

    @Override
    public boolean sendExtraCommand(String provider, String command, Bundle extras) {
        ILocationProvider provider1;
        // Commands for any name other than "fused" go to the network provider; false is returned
        // when that provider is unbound or the call throws.
        if (TextUtils.equals(provider, "fused")) {
            provider1 = mFusedProvider;
        } else {
            provider1 = mNetworkProvider;
        }
        if (provider1 != null) {
            try {
                return provider1.sendExtraCommand(command, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void locationCallbackFinished(ILocationListener listener) {
    }

    @Override
    public void reportLocation(Location location) {
        // Routing uses the provider name carried by the location itself, so a location from any
        // provider other than "fused" updates the network cache and network clients.
        if (TextUtils.equals(location.getProvider(), "fused")) {
            reportFusedLocation(location);
        } else {
            reportNetworkLocation(location);
        }
    }

    @Override
    public boolean isProviderSupported(String provider) {
        // Only "fused" and "network" can be supported, and each only if systemReady resolved its
        // service.
        if (TextUtils.equals(provider, "fused")) {
            return mFusedIntent != null;
        } else if (TextUtils.equals(provider, "network")) {
            return mNetworkIntent != null;
        }
        return false;
    }

    /**
     * Caches the location, then delivers it and, if the provider reports a newer status, the
     * status too, to each fused record. A record whose listener or PendingIntent throws is
     * removed, and the provider then gets the reduced request set.
     */
    private void reportFusedLocation(final Location location) {
        mLastFusedLocation = location;
        boolean removed = false;
        Intent intent = new Intent();
        // PendingIntent clients get a copy in the extras, while listeners get the reported object
        // itself.
        intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, new Location(location));

        synchronized (DALocationService.this) {
            for (Iterator<UpdateRecord> iterator = mFusedRequests.iterator(); iterator.hasNext(); ) {
                UpdateRecord record = iterator.next();
                // When the listener call fails, continue skips the PendingIntent of that record,
                // since the record is already removed.
                if (record.listener != null) {
                    try {
                        Reflection.android.location.ILocationListener.onLocationChanged.invoke(record.listener, location);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iterator.remove();
                        removed = true;
                        continue;
                    }
                }
                if (record.intent != null) {
                    try {
                        record.intent.send(mActivityManager.getContext(), 0, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iterator.remove();
                        removed = true;
                    }
                }
            }
        }
        // The body runs once: break ends it whether the status step finished or its exception was
        // caught, so status trouble never stops the cleanup below.
        do {
            try {
                long statusUpdateTime = mFusedProvider.getStatusUpdateTime();
                // Status goes out only when the provider's status time has moved past the last one
                // sent; with status times 100 then 100, the second report sends nothing.
                if (statusUpdateTime > mLastFusedStatusUpdateTime) {
                    mLastFusedStatusUpdateTime = statusUpdateTime;
                    Bundle extras = new Bundle();
                    int status = mFusedProvider.getStatus(extras);
                    intent = new Intent();
                    intent.putExtras(new Bundle(extras));
                    intent.putExtra(LocationManager.KEY_STATUS_CHANGED, status);
                    synchronized (DALocationService.this) {
                        for (Iterator<UpdateRecord> iterator = mFusedRequests.iterator(); iterator.hasNext(); ) {
                            UpdateRecord record = iterator.next();
                            if (record.listener != null) {
                                try {
                                    Reflection.android.location.ILocationListener.onStatusChanged.invoke(record.listener, location.getProvider(), status, extras);
                                } catch (Exception e) {
                                    iterator.remove();
                                    removed = true;
                                    continue;
                                }
                            }
                            if (record.intent != null) {
                                try {
                                    record.intent.send(mActivityManager.getContext(), 0, intent);
                                } catch (Exception e) {
                                    iterator.remove();
                                    removed = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        } while (true);
        // Re-applying after removals lets the provider drop the interval and requests of clients
        // that were removed.
        synchronized (DALocationService.this) {
            if (removed && mFusedProvider != null) {
                applyRequirementsLocked(mFusedProvider, mFusedRequests);
            }
        }
    }

    /**
     * Same flow as reportFusedLocation, but over the network records, cache and status time.
     */
    private void reportNetworkLocation(final Location location) {
        mLastNetworkLocation = location;
        boolean removed = false;
        Intent intent = new Intent();
        intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, new Location(location));

        synchronized (DALocationService.this) {
            for (Iterator<UpdateRecord> iterator = mNetworkRequests.iterator(); iterator.hasNext(); ) {
                UpdateRecord record = iterator.next();
                if (record.listener != null) {
                    try {
                        Reflection.android.location.ILocationListener.onLocationChanged.invoke(record.listener, location);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iterator.remove();
                        removed = true;
                        continue;
                    }
                }
                if (record.intent != null) {
                    try {
                        record.intent.send(mActivityManager.getContext(), 0, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iterator.remove();
                        removed = true;
                    }
                }
            }
        }
        // The body runs once; break ends it with or without a caught exception, so the cleanup
        // below always follows.
        do {
            try {
                long statusUpdateTime = mNetworkProvider.getStatusUpdateTime();
                if (statusUpdateTime > mLastNetworkStatusUpdateTime) {
                    mLastNetworkStatusUpdateTime = statusUpdateTime;
                    Bundle extras = new Bundle();
                    int status = mNetworkProvider.getStatus(extras);
                    intent = new Intent();
                    intent.putExtras(new Bundle(extras));
                    intent.putExtra(LocationManager.KEY_STATUS_CHANGED, status);
                    synchronized (DALocationService.this) {
                        for (Iterator<UpdateRecord> iterator = mNetworkRequests.iterator(); iterator.hasNext(); ) {
                            UpdateRecord record = iterator.next();
                            if (record.listener != null) {
                                try {
                                    Reflection.android.location.ILocationListener.onStatusChanged.invoke(record.listener, location.getProvider(), status, extras);
                                } catch (Exception e) {
                                    iterator.remove();
                                    removed = true;
                                    continue;
                                }
                            }
                            if (record.intent != null) {
                                try {
                                    record.intent.send(mActivityManager.getContext(), 0, intent);
                                } catch (Exception e) {
                                    iterator.remove();
                                    removed = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        } while (true);
        synchronized (DALocationService.this) {
            if (removed && mNetworkProvider != null) {
                applyRequirementsLocked(mNetworkProvider, mNetworkRequests);
            }
        }
    }

    /**
     * Binds each provider whose intent systemReady found. The services are created on demand and
     * their connections report back through onServiceConnected.
     */
    private void connectProviders() {
        synchronized (this) {
            if (!started) {
                started = true;
                if (mFusedIntent != null) {
                    mActivityManager.bindServiceAsUser(0, mFusedIntent, mFusedConnection, Context.BIND_AUTO_CREATE);
                }
                if (mNetworkIntent != null) {
                    mActivityManager.bindServiceAsUser(0, mNetworkIntent, mNetworkConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records are kept across a disconnect, so a later connect pushes them again through
     * onServiceConnected.
     */
    private void disconnectProviders() {
        synchronized (this) {
            if (started) {
                if (mFusedIntent != null) {
                    try {
                        mActivityManager.getContext().unbindService(mFusedConnection);
                    } catch (Exception e) {
                    } finally {
                        // Cleared in finally because an explicit unbind does not call
                        // onServiceDisconnected, and the reference must not outlive the binding
                        // even if unbinding throws.
                        mFusedProvider = null;
                    }
                }
                if (mNetworkIntent != null) {
                    try {
                        mActivityManager.getContext().unbindService(mNetworkConnection);
                    } catch (Exception e) {
                    } finally {
                        mNetworkProvider = null;
                    }
                }
                started = false;
            }
        }
    }

    /**
     * Merges every record into one ProviderRequest: each record's request is added, and the
     * smallest interval replaces the request's interval and turns on reportLocation. For records
     * with intervals 5000 and 1000 and a larger starting interval, the result asks for reports
     * every 1000. An empty set sends a request with no location requests.
     */
    private void applyRequirementsLocked(ILocationProvider provider, Set<UpdateRecord> records) {
        WorkSource workSource = new WorkSource();
        ProviderRequest providerRequest = new ProviderRequest();
        for (UpdateRecord record : records) {
            providerRequest.locationRequests.add(record.request);
            if (record.interval < providerRequest.interval) {
                providerRequest.reportLocation = true;
                providerRequest.interval = record.interval;
            }
        }

        try {
            // The work source is sent empty; failures from the provider are logged and the request
            // is not retried.
            provider.setRequest(providerRequest, workSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
