/*
 * Wraps one IDALocationService in a process-wide singleton and forwards location updates,
 * geofences, last-location queries and provider checks to it. The caller's package name is passed
 * wherever the remote method takes one. initialize has to run first: before it, getInstance
 * returns null, and only the first service passed is kept. Each method prints and swallows
 * RemoteException, so failures show up only as default results.
 */
package com.zenralix.doubleagent.client;

import android.app.PendingIntent;
import android.location.Geofence;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.location.IDALocationService;

public class LocalLocationService {
    private static LocalLocationService _instance;

    /**
     * Later calls do nothing, even with a different service.
     */
    public static void initialize(IDALocationService mService) {
        if (_instance == null) {
            _instance = new LocalLocationService(mService);
        }
    }

    public static LocalLocationService getInstance() {
        return _instance;
    }

    private LocalLocationService(IDALocationService mService) {
        this.mDALocationService = mService;
    }

    private IDALocationService mDALocationService;

    public void requestLocationUpdates(LocationRequest request, ILocationListener listener, PendingIntent intent,
            String packageName) {
        try {
            mDALocationService.requestLocationUpdates(request, listener, intent, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed removal is only printed; the caller is not told.
     */
    public void removeUpdates(ILocationListener listener, PendingIntent intent, String packageName) {
        try {
            mDALocationService.removeUpdates(listener, intent, packageName);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void requestGeofence(LocationRequest request, Geofence geofence, PendingIntent intent,
            String packageName) {
        try {
            mDALocationService.requestGeofence(request, geofence, intent, packageName);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeGeofence(Geofence fence, PendingIntent intent, String packageName) {
        try {
            mDALocationService.removeGeofence(fence, intent, packageName);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the remote call fails and when the service itself returns null.
     */
    public Location getLastLocation(LocationRequest request, String packageName) {
        Location res = null;
        try {
            res = mDALocationService.getLastLocation(request, packageName);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * false here can mean the command was refused or that the binder call threw.
     */
    public boolean sendExtraCommand(String provider, String command, Bundle extras) {
        boolean res = false;
        try {
            res = mDALocationService.sendExtraCommand(provider, command, extras);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Only forwards the listener; this call carries no package name.
     */
    public void locationCallbackFinished(ILocationListener listener) {
        try {
            mDALocationService.locationCallbackFinished(listener);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other void methods, it gives the caller no sign when the report does not reach the
     * service.
     */
    public void reportLocation(Location location) {
        try {
            mDALocationService.reportLocation(location);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A RemoteException reads as "not supported", since the fallback is false.
     */
    public boolean isProviderSupported(String provider) {
        boolean res = false;
        try {
            res = mDALocationService.isProviderSupported(provider);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }
}
