package android.location;

parcelable Location;
