package Reflection.android.content;

import Reflection.RefBoolean;
import Reflection.RefClass;
import Reflection.RefLong;
import Reflection.RefObject;

import android.accounts.Account;
import android.os.Bundle;

/** Mirror of {@code android.content.SyncRequest}. */
public class SyncRequest {
    public static Class<?> Class = RefClass.load(SyncRequest.class, "android.content.SyncRequest");
    public static RefObject<Account> mAccountToSync;
    public static RefObject<String> mAuthority;
    public static RefObject<Bundle> mExtras;
    public static RefBoolean mIsPeriodic;
    public static RefLong mSyncRunTimeSecs;
}
