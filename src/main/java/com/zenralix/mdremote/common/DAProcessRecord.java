/*
 * A Parcelable wrapper around DAActivityManager.DAProcessRecord that exposes its initial package
 * and process name. Parceling delegates to the inner record's writeToParcel and CREATOR, so the
 * wire layout is the inner one. wrap returns null for null input.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.service.DAActivityManager;

public class DAProcessRecord implements Parcelable {
    public static final Creator<DAProcessRecord> CREATOR = new Creator<DAProcessRecord>() {
        @Override
        public DAProcessRecord createFromParcel(Parcel source) {
            return new DAProcessRecord(source);
        }

        @Override
        public DAProcessRecord[] newArray(int size) {
            return new DAProcessRecord[size];
        }
    };
    private DAActivityManager.DAProcessRecord record;

    private DAProcessRecord(DAActivityManager.DAProcessRecord record) {
        this.record = record;
    }

    protected DAProcessRecord(Parcel in) {
        // Reading uses the inner CREATOR, to match writeToParcel, which writes only the inner
        // record.
        this.record = DAActivityManager.DAProcessRecord.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        record.writeToParcel(dest, flags);
    }

    public static DAProcessRecord wrap(DAActivityManager.DAProcessRecord record) {
        return record == null ? null : new DAProcessRecord(record);
    }

    /**
     * Each getter reads the wrapped record when it is called. On the receiving side it returns the
     * values that were unparceled.
     */
    public final String getInitPackage() {
        return record.initPackage;
    }

    public final String getProcessName() {
        return record.processName;
    }
}
