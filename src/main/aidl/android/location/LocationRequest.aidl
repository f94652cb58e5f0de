package android.location;

parcelable LocationRequest;
