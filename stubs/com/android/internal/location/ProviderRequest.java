// Stand-in for the hidden framework class com.android.internal.location.ProviderRequest
// (Android 4.4 to 9), which android-all 15 no longer has: the merged request the location
// service sends a provider. Written in the platform's parcel form.
package com.android.internal.location;

import android.location.LocationRequest;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ProviderRequest implements Parcelable {
    public boolean reportLocation = false;
    public long interval = Long.MAX_VALUE;
    public List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(reportLocation ? 1 : 0);
        parcel.writeLong(interval);
        parcel.writeInt(locationRequests.size());
        for (LocationRequest request : locationRequests) {
            request.writeToParcel(parcel, flags);
        }
    }
}
