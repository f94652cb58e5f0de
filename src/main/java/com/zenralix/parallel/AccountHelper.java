package com.zenralix.parallel;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IAccountManager2;

/**
 * Client of the engine's account manager: the accounts that the virtual space's users have.
 * utility.AccountHelper builds its Google-account checks on it.
 */
public final class AccountHelper {
    private static AccountHelper instance;
    private final Context context;

    private AccountHelper(Context context) {
        this.context = context;
    }

    public static synchronized AccountHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccountHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The accounts of the type that the user has; an empty array when the engine can't be asked.
     */
    public final Account[] getAccounts(int user, String type) {
        IAccountManager2 service = ServiceLocator.getConfigService(this.context);
        try {
            Account[] accounts = service == null ? null : service.getAccounts(user, type);
            return accounts == null ? new Account[0] : accounts;
        } catch (RemoteException e) {
            e.printStackTrace();
            return new Account[0];
        }
    }

    public final Account[] getAccountsByType(int user, String type) {
        return getAccounts(user, type);
    }
}
