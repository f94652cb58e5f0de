/*
 * Lazily creates one app-wide instance tied to the application object, and answers whether the
 * Play Store package is installed and whether a Google account is present. Account lookups go
 * through com.zenralix.parallel.AccountHelper, asking for accounts of type "com.google" with the
 * server flag taken from the application.
 */
package com.zenralix.parallel.utility;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenralix.parallel.DAApp;

/**
 * App-wide helper built on the application instance; the Google account checks go through
 * com.zenralix.parallel.AccountHelper.
 */
public final class AccountHelper
{
    private static AccountHelper instance;
    
    static
    {
        AccountHelper.instance = null;
    }
    
    private Context context;
    
    private AccountHelper(Context context)
    {
        new Handler(Looper.getMainLooper());
        this.context = context;
    }
    
    /**
     * Synchronized so that concurrent first calls share one instance, which is built from the
     * application and not from the caller's context.
     */
    public synchronized static AccountHelper getInstance()
    {
        if(AccountHelper.instance == null)
        {
            AccountHelper.instance = new AccountHelper(DAApp.getInstance());
        }
        return AccountHelper.instance;
    }
    
    public static boolean hasPlayStore()
    {
        // True when ViewUtils.getPackageInfo finds the "com.android.vending" package, that is,
        // when it returns non-null.
        return ViewUtils.getPackageInfo(DAApp.getInstance(),"com.android.vending") != null;
    }
    
    public final boolean hasGoogleAccount()
    {
        com.zenralix.parallel.AccountHelper accountHelper = com.zenralix.parallel.AccountHelper.getInstance(this.context);
        Account[] accounts = accountHelper.getAccountsByType(DAApp.getInstance().getMdServerFlag(),"com.google");
        // True only for a non-null array with at least one account.
        return accounts != null && accounts.length > 0;
    }
    
    public final String getGoogleAccountName()
    {
        // Stays "" when no Google account exists, so callers never get null.
        String googleAccountName = "";
        if(this.hasGoogleAccount())
        {
            com.zenralix.parallel.AccountHelper obj = com.zenralix.parallel.AccountHelper.getInstance(this.context);
            // Queries the accounts a second time after hasGoogleAccount and takes the name of the
            // first one returned.
            googleAccountName = obj.getAccountsByType(DAApp.getInstance().getMdServerFlag(),"com.google")[0].name;
        }
        return googleAccountName;
    }
}
