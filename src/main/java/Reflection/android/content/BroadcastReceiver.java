package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefBoolean;
import Reflection.RefClass;
import Reflection.RefConstructor;
import Reflection.RefInt;
import Reflection.RefMethod;
import Reflection.RefObject;

import android.os.Bundle;
import android.os.IBinder;

/** Mirror of {@code android.content.BroadcastReceiver}. */
public class BroadcastReceiver {
    public static Class<?> Class = RefClass.load(BroadcastReceiver.class, "android.content.BroadcastReceiver");
    public static RefMethod<android.content.BroadcastReceiver.PendingResult> getPendingResult;
    @MethodParams({android.content.BroadcastReceiver.PendingResult.class})
    public static RefMethod<Void> setPendingResult;

    /** Mirror of {@code android.content.BroadcastReceiver.PendingResult}. */
    public static class PendingResult {
        public static Class<?> Class = RefClass.load(PendingResult.class, "android.content.BroadcastReceiver$PendingResult");
        @MethodParams({int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class, IBinder.class})
        public static RefConstructor<android.content.BroadcastReceiver.PendingResult> ctor;
        public static RefBoolean mAbortBroadcast;
        public static RefBoolean mFinished;
        public static RefBoolean mInitialStickyHint;
        public static RefBoolean mOrderedHint;
        public static RefInt mResultCode;
        public static RefObject<String> mResultData;
        public static RefObject<Bundle> mResultExtras;
        public static RefObject<IBinder> mToken;
        public static RefInt mType;
    }

    /** Mirror of {@code android.content.BroadcastReceiver.PendingResult}. */
    public static class PendingResultJBMR1 extends PendingResult {
        public static Class<?> Class = RefClass.load(PendingResultJBMR1.class, "android.content.BroadcastReceiver$PendingResult");
        @MethodParams({int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class, IBinder.class, int.class})
        public static RefConstructor<android.content.BroadcastReceiver.PendingResult> ctor;
        public static RefInt mSendingUser;
    }

    /** Mirror of {@code android.content.BroadcastReceiver.PendingResult}. */
    public static class PendingResultMNC extends PendingResultJBMR1 {
        public static Class<?> Class = RefClass.load(PendingResultMNC.class, "android.content.BroadcastReceiver$PendingResult");
        @MethodParams({int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class, IBinder.class, int.class, int.class})
        public static RefConstructor<android.content.BroadcastReceiver.PendingResult> ctor;
        public static RefInt mFlags;
    }
}
