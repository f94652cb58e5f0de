package com.zenralix.doubleagent.service;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the engine knows of a PendingIntent that a virtual app made: the virtual package that
 * created it and its kind (IntentMaker.INTENT_SENDER_*), kept by its binder token.
 */
public class PendingIntentData {
    public String creator;
    public PendingIntent pendingIntent;
    public int type;

    public PendingIntentData(String creator, IBinder token, int type) {
        this.creator = creator;
        this.type = type;
        this.pendingIntent = convert(token);
    }

    public void update(String creator, int type) {
        this.creator = creator;
        this.type = type;
    }

    /**
     * The PendingIntent around a token, through the parcel form that both share.
     */
    public static PendingIntent convert(IBinder token) {
        if (token == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeStrongBinder(token);
            parcel.setDataPosition(0);
            return PendingIntent.readPendingIntentOrNullFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static IBinder convert(PendingIntent pendingIntent) {
        return pendingIntent == null ? null : binderOf(pendingIntent);
    }

    public static IBinder convert(IntentSender intentSender) {
        return intentSender == null ? null : binderOf(intentSender);
    }

    /**
     * PendingIntent and IntentSender both parcel as their token first.
     */
    private static IBinder binderOf(Parcelable sender) {
        Parcel parcel = Parcel.obtain();
        try {
            sender.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.readStrongBinder();
        } finally {
            parcel.recycle();
        }
    }
}
