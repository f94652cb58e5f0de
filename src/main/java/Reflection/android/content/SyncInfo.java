package Reflection.android.content;

import Reflection.MethodParams;
import Reflection.RefClass;
import Reflection.RefConstructor;

import android.accounts.Account;

/** Mirror of {@code android.content.SyncInfo}. */
public class SyncInfo {
    public static Class<?> Class = RefClass.load(SyncInfo.class, "android.content.SyncInfo");
    @MethodParams({int.class, Account.class, String.class, long.class})
    public static RefConstructor<android.content.SyncInfo> ctor;
}
