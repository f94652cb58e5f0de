/*
 * Carries a broadcast receiver's component name, process name and intent filters across a Parcel.
 * writeToParcel writes the process name, a presence flag with the component, then the filter
 * array, and the parcel constructor reads them back in that exact order, so both must change
 * together.
 */
package com.zenralix.doubleagent.service.parser;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

public class DAReceiverInfoCache implements Parcelable {
    public ComponentName componentName;
    public String processName;
    public IntentFilter[] intentFilters;

    public final static Creator<DAReceiverInfoCache> CREATOR = new Creator<DAReceiverInfoCache>() {
        @Override
        public final DAReceiverInfoCache createFromParcel(Parcel parcel) {
            return new DAReceiverInfoCache(parcel);
        }

        @Override
        public final DAReceiverInfoCache[] newArray(final int size) {
            return new DAReceiverInfoCache[size];
        }
    };

    public DAReceiverInfoCache() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processName);
        // The 0/1 flag lets a null component round-trip; the constructor reads a component only
        // after a 1.
        if (this.componentName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            this.componentName.writeToParcel(dest, flags);
        }
        dest.writeTypedArray(intentFilters, flags);
    }

    protected DAReceiverInfoCache(Parcel parcel) {
        processName = parcel.readString();
        if (parcel.readInt() == 1) {
            this.componentName = ComponentName.CREATOR.createFromParcel(parcel);
        }
        // If building the filter array runs out of memory, the error is printed and intentFilters
        // stays null.
        try {
            intentFilters = parcel.createTypedArray(IntentFilter.CREATOR);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            int length = parcel.readInt();
        }
    }
}
