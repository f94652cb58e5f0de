package Reflection.android.accounts;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.accounts.AccountManager}. */
public class AccountManager {
    public static Class<?> Class = RefClass.load(AccountManager.class, "android.accounts.AccountManager");
    public static RefObject<IInterface> mService;
}
