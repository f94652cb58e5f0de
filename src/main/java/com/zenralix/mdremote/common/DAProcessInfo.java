/*
 * A Parcelable view of a ProcessInfo that exposes the package name and memory use. Unlike the
 * other wrappers here, it writes its own layout: package name, process name, then memUsed as a
 * long. The Parcel constructor reads them back in that same order into a new ProcessInfo. wrapList
 * converts a whole list one element at a time.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.service.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

public class DAProcessInfo implements Parcelable {

    public static final Creator<DAProcessInfo> CREATOR = new Creator<DAProcessInfo>() {
        @Override
        public DAProcessInfo createFromParcel(Parcel source) {
            return new DAProcessInfo(source);
        }

        @Override
        public DAProcessInfo[] newArray(int size) {
            return new DAProcessInfo[size];
        }
    };

    private ProcessInfo info;

    private DAProcessInfo(ProcessInfo info) {
        this.info = info;
    }

    protected DAProcessInfo(Parcel in) {
        // Only these three fields are read. Anything else ProcessInfo holds keeps its constructor
        // defaults on the receiving side.
        info = new ProcessInfo();
        info.packageName = in.readString();
        info.processName = in.readString();
        info.memUsed = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly. Changing or adding a field on one
        // side shifts every later read on the other.
        dest.writeString(info.packageName);
        dest.writeString(info.processName);
        dest.writeLong(info.memUsed);
    }

    public final String getPackageName() {
        return info.packageName;
    }

    public final long getMemUsed() {
        return info.memUsed;
    }

    /**
     * A null list returns null, and null entries stay null. The other entries are wrapped by
     * reference. For example, [a, null] becomes [wrapper of a, null].
     */
    public static List<DAProcessInfo> wrapList(List<ProcessInfo> list) {
        List<DAProcessInfo> list1 = null;
        if (list != null) {
            list1 = new ArrayList<>();
            for (ProcessInfo info : list) {
                list1.add(info == null ? null : new DAProcessInfo(info));
            }
        }
        return list1;
    }
}
