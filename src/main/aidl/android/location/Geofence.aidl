package android.location;

parcelable Geofence;
