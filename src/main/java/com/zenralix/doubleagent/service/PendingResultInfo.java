/*
 * Captures the state of a BroadcastReceiver.PendingResult into plain fields, carries it across a
 * Parcel, and rebuilds an equivalent PendingResult on the other side. Both directions pick one of
 * three reflective layouts from Reflection: the MNC layout if its constructor is non-null, else
 * JBMR1 if its constructor is non-null, else the plain PendingResult layout. Construction from a
 * result and getPendingResult() apply the same test in the same order, so within one process they
 * always select the same layout. The public fields are the shared state: the decode methods fill
 * them, writeToParcel and the Parcel constructor copy them in one fixed order, and the to methods
 * feed them into a constructor.
 */
package com.zenralix.doubleagent.service;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class PendingResultInfo implements Parcelable {
    public int mResultCode;
    public String mResultData;
    public Bundle mResultExtras;

    public int mType;
    public boolean mOrderedHint;
    public boolean mInitialStickyHint;
    public IBinder mToken;
    public int mSendingUser;
    public int mFlags;
    public boolean mFinished;
    public boolean mAbortBroadcast;

    /**
     * Reads the fields out of result through the layout whose constructor is present. Fields that
     * layout lacks keep their defaults, so mFlags stays 0 for JBMR1, and both mSendingUser and
     * mFlags stay 0 for the plain layout.
     */
    public PendingResultInfo(BroadcastReceiver.PendingResult result) {
        if (Reflection.android.content.BroadcastReceiver.PendingResultMNC.ctor != null)
            decodePendingResultMNC(result);
        else if (Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.ctor != null)
            decodePendingResultJBMR1(result);
        else
            decodePendingResult(result);
    }

    /**
     * Leaves every field at its default (0, false or null) for the caller to fill in.
     */
    public PendingResultInfo() {
    }

    /**
     * Builds a new PendingResult from the current fields. The three branches pass 9, 8 and 7
     * constructor arguments respectively, and mAbortBroadcast and mFinished are not among them in
     * any branch.
     */
    public BroadcastReceiver.PendingResult getPendingResult() {
        if (Reflection.android.content.BroadcastReceiver.PendingResultMNC.ctor != null)
            return toPendingResultMNC();
        else if (Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.ctor != null)
            return toPendingResultJBMR1();
        else
            return toPendingResult();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing either side
     * alone misaligns every later read. Each boolean comes back from one byte, so a written 1
     * reads as true and a 0 as false.
     */
    protected PendingResultInfo(Parcel in) {
        mType = in.readInt();
        mOrderedHint = in.readByte() != 0;
        mInitialStickyHint = in.readByte() != 0;
        mToken = in.readStrongBinder();
        mSendingUser = in.readInt();
        mFlags = in.readInt();
        mResultCode = in.readInt();
        mResultData = in.readString();
        mResultExtras = in.readBundle();
        mAbortBroadcast = in.readByte() != 0;
        mFinished = in.readByte() != 0;
    }

    /**
     * Only this layout receives mFlags; it is the one variant whose constructor takes both the
     * sending user and the flags.
     */
    private BroadcastReceiver.PendingResult toPendingResultMNC() {
        return Reflection.android.content.BroadcastReceiver.PendingResultMNC.ctor.newInstance(mResultCode, mResultData, mResultExtras,
                mType, mOrderedHint, mInitialStickyHint, mToken, mSendingUser, mFlags);
    }

    /**
     * Same arguments as the MNC variant minus mFlags, which this constructor does not take.
     */
    private BroadcastReceiver.PendingResult toPendingResultJBMR1() {
        return Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.ctor.newInstance(mResultCode, mResultData, mResultExtras,
                mType, mOrderedHint, mInitialStickyHint, mToken, mSendingUser);
    }

    /**
     * Drops both mSendingUser and mFlags, so only the first seven captured values reach this
     * constructor.
     */
    private BroadcastReceiver.PendingResult toPendingResult() {
        return Reflection.android.content.BroadcastReceiver.PendingResult.ctor.newInstance(mResultCode, mResultData, mResultExtras,
                mType, mOrderedHint, mInitialStickyHint, mToken);
    }

    /**
     * Copies eleven values through the MNC field accessors, including the abort and finished
     * state.
     */
    private void decodePendingResultMNC(BroadcastReceiver.PendingResult result) {
        mType = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mType.get(result);
        mOrderedHint = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mOrderedHint.get(result);
        mInitialStickyHint = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mInitialStickyHint.get(result);
        mToken = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mToken.get(result);
        mSendingUser = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mSendingUser.get(result);
        mFlags = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mFlags.get(result);
        mResultCode = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mResultCode.get(result);
        mResultData = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mResultData.get(result);
        mResultExtras = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mResultExtras.get(result);
        mAbortBroadcast = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mAbortBroadcast.get(result);
        mFinished = Reflection.android.content.BroadcastReceiver.PendingResultMNC.mFinished.get(result);
    }

    /**
     * Copies ten values. This layout has no mFlags accessor, so mFlags keeps its default of 0 when
     * called from the constructor.
     */
    private void decodePendingResultJBMR1(BroadcastReceiver.PendingResult result) {
        mType = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mType.get(result);
        mOrderedHint = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mOrderedHint.get(result);
        mInitialStickyHint = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mInitialStickyHint.get(result);
        mToken = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mToken.get(result);
        mSendingUser = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mSendingUser.get(result);
        mResultCode = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mResultCode.get(result);
        mResultData = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mResultData.get(result);
        mResultExtras = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mResultExtras.get(result);
        mAbortBroadcast = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mAbortBroadcast.get(result);
        mFinished = Reflection.android.content.BroadcastReceiver.PendingResultJBMR1.mFinished.get(result);
    }

    /**
     * Copies nine values, and mSendingUser and mFlags are left at 0.
     */
    private void decodePendingResult(BroadcastReceiver.PendingResult result) {
        mType = Reflection.android.content.BroadcastReceiver.PendingResult.mType.get(result);
        mOrderedHint = Reflection.android.content.BroadcastReceiver.PendingResult.mOrderedHint.get(result);
        mInitialStickyHint = Reflection.android.content.BroadcastReceiver.PendingResult.mInitialStickyHint.get(result);
        mToken = Reflection.android.content.BroadcastReceiver.PendingResult.mToken.get(result);
        mResultCode = Reflection.android.content.BroadcastReceiver.PendingResult.mResultCode.get(result);
        mResultData = Reflection.android.content.BroadcastReceiver.PendingResult.mResultData.get(result);
        mResultExtras = Reflection.android.content.BroadcastReceiver.PendingResult.mResultExtras.get(result);
        mAbortBroadcast = Reflection.android.content.BroadcastReceiver.PendingResult.mAbortBroadcast.get(result);
        mFinished = Reflection.android.content.BroadcastReceiver.PendingResult.mFinished.get(result);
    }

    /**
     * No file descriptors are written, so the content mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes booleans as single bytes (true becomes 1, false becomes 0) and the token as a strong
     * binder, in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeByte((byte) (mOrderedHint ? 1 : 0));
        dest.writeByte((byte) (mInitialStickyHint ? 1 : 0));
        dest.writeStrongBinder(mToken);
        dest.writeInt(mSendingUser);
        dest.writeInt(mFlags);
        dest.writeInt(mResultCode);
        dest.writeString(mResultData);
        dest.writeBundle(mResultExtras);
        dest.writeByte((byte) (mAbortBroadcast ? 1 : 0));
        dest.writeByte((byte) (mFinished ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract for unmarshalling. createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<PendingResultInfo> CREATOR = new Parcelable.Creator<PendingResultInfo>() {
        @Override
        public PendingResultInfo createFromParcel(Parcel in) {
            return new PendingResultInfo(in);
        }

        @Override
        public PendingResultInfo[] newArray(int size) {
            return new PendingResultInfo[size];
        }
    };
}
