package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables that goes over a binder as one value, as a result or as an out argument
 * that the engine fills in. Each item is written with its class name, so one slice can carry any
 * parcelable type.
 */
public class DAParceledListSlice<T extends Parcelable> implements Parcelable {

    public static final Creator<DAParceledListSlice> CREATOR = new Creator<DAParceledListSlice>() {
        @Override
        public DAParceledListSlice createFromParcel(Parcel in) {
            DAParceledListSlice slice = new DAParceledListSlice();
            slice.readFromParcel(in);
            return slice;
        }

        @Override
        public DAParceledListSlice[] newArray(int size) {
            return new DAParceledListSlice[size];
        }
    };

    private List<T> list;

    public DAParceledListSlice() {
        this(new ArrayList<T>());
    }

    public DAParceledListSlice(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    public void readFromParcel(Parcel in) {
        list = in.readArrayList(DAParceledListSlice.class.getClassLoader());
    }
}
