/*
 * Holds one package's state and turns it into two parcel layouts. The IPC layout is written by
 * writeToParcel and read back through CREATOR, and it includes disableStaticComponents. The
 * persistence layout is written by writeToPersistParcel and read by createFromPersistParcel, and
 * it leaves that set out. When a persisted record is read, any field newer than the given version
 * keeps its default. Each reader must consume fields in exactly the order its matching writer
 * emits them.
 */
package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DAPackage implements Parcelable {
    public String packageName;
    public long installTime;
    /**
     * Maps a component name to a boolean; both layouts write it as a count, then a name and a 0/1
     * int for each entry.
     */
    public Map<String, Boolean> componentStatus;
    public Set<String> disableStaticComponents;
    public boolean customLibraries;
    public boolean customDex;
    public boolean isPlugin;
    public String installer;
    public int notificationState;
    public boolean stopped;
    public boolean phantom;
    public boolean native64Bit;
    public boolean useSystemIds;

    /**
     * Creates both collections so the parcel readers can fill them; every other field stays at its
     * Java default (null, 0 or false).
     */
    DAPackage() {
        componentStatus = new HashMap<String, Boolean>();
        disableStaticComponents = new HashSet<String>();
    }

    /**
     * Wraps the map and set in new HashMap and HashSet instances, so adding to or removing from
     * the copy's collections leaves the source's collections unchanged.
     */
    DAPackage(DAPackage dap) {
        packageName = dap.packageName;
        installTime = dap.installTime;
        componentStatus = new HashMap<String, Boolean>(dap.componentStatus);
        disableStaticComponents = new HashSet<String>(dap.disableStaticComponents);
        customLibraries = dap.customLibraries;
        customDex = dap.customDex;
        isPlugin = dap.isPlugin;
        installer = dap.installer;
        notificationState = dap.notificationState;
        stopped = dap.stopped;
        phantom = dap.phantom;
        native64Bit = dap.native64Bit;
        useSystemIds = dap.useSystemIds;
    }

    DAPackage(Parcel parcel) {
        // Must run first so componentStatus and disableStaticComponents exist before the loops
        // below add to them.
        this();
        packageName = parcel.readString();
        installTime = parcel.readLong();
        // The count prefix sets how many pairs follow; for example, 2 reads name, int, name, int,
        // and any nonzero int becomes true.
        int count = parcel.readInt();
        for (int n = 0; n < count; n++) {
            String cn = parcel.readString();
            boolean s = parcel.readInt() != 0;
            componentStatus.put(cn, s);
        }
        count = parcel.readInt();
        for (int n = 0; n < count; ++n) {
            disableStaticComponents.add(parcel.readString());
        }
        // These reads mirror writeToParcel one for one; reordering either side shifts every later
        // field.
        customLibraries = parcel.readInt() != 0;
        customDex = parcel.readInt() != 0;
        isPlugin = parcel.readInt() != 0;
        installer = parcel.readString();
        notificationState = parcel.readInt();
        stopped = parcel.readInt() != 0;
        phantom = parcel.readInt() != 0;
        native64Bit = parcel.readInt() != 0;
        useSystemIds = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeLong(installTime);
        parcel.writeInt(componentStatus.size());
        for (Map.Entry<String, Boolean> entry : componentStatus.entrySet()) {
            parcel.writeString(entry.getKey());
            // Each map value is unboxed here, so the map must not hold a null value or this line
            // throws NullPointerException.
            parcel.writeInt(entry.getValue()?1:0);
        }
        parcel.writeInt(disableStaticComponents.size());
        for (String d : disableStaticComponents) {
            parcel.writeString(d);
        }
        parcel.writeInt(customLibraries ? 1 : 0);
        parcel.writeInt(customDex ? 1 : 0);
        parcel.writeInt(isPlugin ? 1 : 0);
        parcel.writeString(installer);
        parcel.writeInt(notificationState);
        parcel.writeInt(stopped ? 1 : 0);
        parcel.writeInt(phantom ? 1 : 0);
        parcel.writeInt(native64Bit ? 1 : 0);
        parcel.writeInt(useSystemIds ? 1 : 0);
    }

    public static final Creator<DAPackage> CREATOR = new Creator<DAPackage>() {
        @Override
        public DAPackage createFromParcel(Parcel parcel) {
            return new DAPackage(parcel);
        }

        @Override
        public DAPackage[] newArray(int size) {
            return new DAPackage[size];
        }
    };

    /**
     * Reads fields only up to the given version: version 5 reads through isPlugin and installer
     * but leaves notificationState at 0 and stopped, phantom, native64Bit and useSystemIds false.
     * Versions 7, 11 and 12 add no field in this layout. disableStaticComponents is not in this
     * layout, so it always comes back empty.
     */
    static DAPackage createFromPersistParcel(Parcel parcel, int version) {
        DAPackage dap = new DAPackage();
        dap.packageName = parcel.readString();
        dap.installTime = parcel.readLong();
        int count = parcel.readInt();
        for (int n = 0; n < count; n++) {
            String cn = parcel.readString();
            boolean s = parcel.readInt() != 0;
            dap.componentStatus.put(cn, s);
        }
        if (version >= 3) {
            dap.customLibraries = parcel.readInt() != 0;
        }
        if (version >= 4) {
            dap.customDex = parcel.readInt() != 0;
        }
        if (version >= 5) {
            dap.isPlugin = parcel.readInt() != 0;
            dap.installer = parcel.readString();
        }
        if (version >= 6) {
            dap.notificationState = parcel.readInt();
        }
        if (version >= 8) {
            dap.stopped = parcel.readInt() != 0;
        }
        if (version >= 9) {
            dap.phantom = parcel.readInt() != 0;
        }
        if(version >= 10) {
            dap.native64Bit = parcel.readInt() != 0;
        }
        if(version >= 13) {
            dap.useSystemIds = parcel.readInt() != 0;
        }

        return dap;
    }

    /**
     * Always writes the full current layout, so every field is consumed on reading only when the
     * version passed to createFromPersistParcel is 13 or higher.
     */
    static void writeToPersistParcel(DAPackage dap, Parcel parcel) {
        parcel.writeString(dap.packageName);
        parcel.writeLong(dap.installTime);
        parcel.writeInt(dap.componentStatus.size());
        for (Map.Entry<String, Boolean> e : dap.componentStatus.entrySet()) {
            parcel.writeString(e.getKey());
            parcel.writeInt(e.getValue() ? 1 : 0);
        }
        parcel.writeInt(dap.customLibraries ? 1 : 0);
        parcel.writeInt(dap.customDex ? 1 : 0);
        parcel.writeInt(dap.isPlugin ? 1 : 0);
        parcel.writeString(dap.installer);
        parcel.writeInt(dap.notificationState);
        parcel.writeInt(dap.stopped ? 1 : 0);
        parcel.writeInt(dap.phantom ? 1 : 0);
        parcel.writeInt(dap.native64Bit ? 1 : 0);
        parcel.writeInt(dap.useSystemIds ? 1 : 0);
    }
}
