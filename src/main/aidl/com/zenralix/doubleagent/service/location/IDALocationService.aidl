package com.zenralix.doubleagent.service.location;

import android.app.PendingIntent;
import android.location.Geofence;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationRequest;
import android.os.Bundle;

interface IDALocationService {
    void requestLocationUpdates(in LocationRequest request, ILocationListener listener, in PendingIntent intent, String packageName);
    void removeUpdates(ILocationListener listener, in PendingIntent intent, String packageName);
    void requestGeofence(in LocationRequest request, in Geofence geofence, in PendingIntent intent, String packageName);
    void removeGeofence(in Geofence fence, in PendingIntent intent, String packageName);
    Location getLastLocation(in LocationRequest request, String packageName);
    boolean sendExtraCommand(String provider, String command, in Bundle extras);
    void locationCallbackFinished(ILocationListener listener);
    void reportLocation(in Location location);
    boolean isProviderSupported(String provider);
}
