/*
 * Forwards account-manager operations from the client to a remote IDAAccountManager, tagging every
 * call with DAClient.getVUid(), and hides account types that BlackLists.shouldBlockAccount
 * rejects. initialize must run before getInstance returns a usable object, and it ignores any
 * later call. Calls about a blocked type are not forwarded. Value-returning methods then fall back
 * to null, false, -1 or an empty map, while callback methods report error code 4 through the
 * response. A RemoteException is printed and swallowed, and the same fallback value is returned.
 * List results are filtered after the remote call, so blocked entries are removed from the
 * returned arrays.
 */
package com.zenralix.doubleagent.client;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.client.hook.oem.BlackLists;
import com.zenralix.doubleagent.service.account.AccountWrapper;
import com.zenralix.doubleagent.service.account.IDAAccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalAccountService {
    /**
     * Single shared instance, null until initialize is called.
     */
    private static LocalAccountService _instance;
    /**
     * Remote account manager every method delegates to; it is set once in the constructor.
     */
    private IDAAccountManager mDAAccountManager;

    public static void initialize(IDAAccountManager daAccountManager) {
        // First call wins: later calls with another manager are ignored.
        if (_instance == null) {
            _instance = new LocalAccountService(daAccountManager);
        }
    }

    public static LocalAccountService getInstance() {
        return _instance;
    }

    private LocalAccountService(IDAAccountManager daAccountManager) {
        mDAAccountManager = daAccountManager;
    }

    /**
     * Returns false when the remote call fails.
     */
    public boolean isManagedAccount(String accountName) {
        boolean result = false;
        try {
            result = mDAAccountManager.isManagedAccount(DAClient.getVUid(), accountName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delegates with account.type as the string argument.
     */
    public boolean isManagedAccount(Account account) {
        return isManagedAccount(account.type);
    }

    public String getPassword(Account account) {
        String result = null;
        try {
            // A blocked type skips the remote call and leaves result null, so callers see the same
            // value as for a missing password.
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.getPassword(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getUserData(Account account, String key) {
        String result = null;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.getUserData(DAClient.getVUid(), account, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The remote array is passed through filterAccounts, so a null remote result comes back as
     * null, while a failed call yields an empty array.
     */
    public AccountWrapper[] getAccountsDetail(String accountType) {
        AccountWrapper[] result = null;
        try {
            result = filterAccounts(mDAAccountManager.getAccountsDetail(DAClient.getVUid(), accountType));
        } catch (RemoteException e) {
            result = new AccountWrapper[0];
            e.printStackTrace();
        }
        return result;
    }

    public Account[] getAccounts(String accountType) {
        Account[] result = null;
        try {
            // Filtered with the Account overload, which always passes true as the second blacklist
            // argument.
            result = filterAccounts(mDAAccountManager.getAccounts(DAClient.getVUid(), accountType));
        } catch (RemoteException e) {
            result = new Account[0];
            e.printStackTrace();
        }
        return result;
    }

    public AuthenticatorDescription[] getManagedAuthenticatorTypes() {
        AuthenticatorDescription[] result;
        try {
            // Authenticators are filtered by both their account type and their package name.
            result = filterAuthenticators(mDAAccountManager.getManagedAuthenticatorTypesAsUser(DAClient.getVUid()));
        } catch (RemoteException e) {
            result = new AuthenticatorDescription[0];
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The blacklist check runs in its own try block. If the check or response.onError throws, the
     * exception is printed, the early return is skipped and the request is still forwarded.
     */
    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try {
            if (BlackLists.shouldBlockAccount(account.type, false)) {
                // Error code 4 goes back through the callback; the remote manager is never
                // contacted for this type.
                response.onError(4, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mDAAccountManager.hasFeatures(DAClient.getVUid(), response, account, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same block-then-forward pattern as hasFeatures, keyed on the type argument instead of an
     * account.
     */
    public void getAccountsByFeatures(IAccountManagerResponse response, String type, String[] features) {
        try {
            if (BlackLists.shouldBlockAccount(type, false)) {
                response.onError(4, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mDAAccountManager.getAccountsByFeatures(DAClient.getVUid(), response, type, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both for a blocked type and for a failed remote call, so callers cannot tell
     * these apart from a refused add.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        boolean result = false;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.addAccountExplicitly(DAClient.getVUid(), account, password, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The remote manager answers through the response, so this method returns nothing itself.
     */
    public void removeAccountAsUser(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            if (BlackLists.shouldBlockAccount(account.type, false)) {
                response.onError(4, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mDAAccountManager.removeAccountAsUser(DAClient.getVUid(), response, account, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean removeAccountExplicitly(Account account) {
        boolean result = false;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.removeAccountExplicitly(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A blocked type makes the call a silent no-op.
     */
    public void invalidateAuthToken(String accountType, String authToken) {
        try {
            if (!BlackLists.shouldBlockAccount(accountType, false))
                mDAAccountManager.invalidateAuthToken(DAClient.getVUid(), accountType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String peekAuthToken(Account account, String authTokenType) {
        String result = null;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.peekAuthToken(DAClient.getVUid(), account, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                mDAAccountManager.setAuthToken(DAClient.getVUid(), account, authTokenType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPassword(Account account, String password) {
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                mDAAccountManager.setPassword(DAClient.getVUid(), account, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearPassword(Account account) {
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                mDAAccountManager.clearPassword(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setUserData(Account account, String key, String value) {
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                mDAAccountManager.setUserData(DAClient.getVUid(), account, key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner try catches failures of the blacklist check; the outer try catches only the
     * RemoteException from the forwarded call.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
                             boolean notifyAuthFailure, boolean expectActivityLaunch, Bundle loginOptions) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(account.type, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.getAuthToken(DAClient.getVUid(), response, account, authTokenType, notifyAuthFailure,
                    expectActivityLaunch, loginOptions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks by the requested type before any authenticator is contacted, so a blocked type cannot
     * be added through this path.
     */
    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType,
                           String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(accountType, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.addAccount(DAClient.getVUid(), response, accountType, authTokenType, requiredFeatures,
                    expectActivityLaunch, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType,
                                  boolean expectActivityLaunch, Bundle loginOptions) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(account.type, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.updateCredentials(DAClient.getVUid(), response, account, authTokenType,
                    expectActivityLaunch, loginOptions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the nested variants, the check and the forward use two separate try blocks, with the
     * same outcome.
     */
    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        try {
            if (BlackLists.shouldBlockAccount(accountType, false)) {
                response.onError(4, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mDAAccountManager.editProperties(DAClient.getVUid(), response, accountType, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The check uses the current type of the account being renamed.
     */
    public void renameAccount(IAccountManagerResponse response, Account accountToRename,
                              String newName) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(accountToRename.type, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.renameAccount(DAClient.getVUid(), response, accountToRename, newName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType,
                                  String authTokenType) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(accountType, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.getAuthTokenLabel(DAClient.getVUid(), response, accountType, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a blocked type, a failed call, or an account with no previous name.
     */
    public String getPreviousName(Account account) {
        String result = null;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.getPreviousName(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void confirmCredentialsAsUser(IAccountManagerResponse response,
                                         Account account, Bundle options, boolean expectActivityLaunch) {
        try {
            try {
                if (BlackLists.shouldBlockAccount(account.type, false)) {
                    response.onError(4, "account.type does not exist");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDAAccountManager.confirmCredentialsAsUser(DAClient.getVUid(), response, account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when blocked or when the remote call fails.
     */
    public boolean accountAuthenticated(Account account) {
        boolean result = false;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.accountAuthenticated(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps entries in their original order and drops those whose type is blocked, passing each
     * wrapper's isSystem flag. For example, three wrappers with only the second blocked come back
     * as a two-element array of the first and third.
     */
    private static AccountWrapper[] filterAccounts(AccountWrapper[] accounts) {
        if (accounts == null || accounts.length == 0)
            return accounts;
        List<AccountWrapper> list = new ArrayList<AccountWrapper>();
        for (AccountWrapper a : accounts) {
            if (!BlackLists.shouldBlockAccount(a.type, a.isSystem))
                list.add(a);
        }
        return list.toArray(new AccountWrapper[0]);
    }

    /**
     * Plain Account objects carry no system flag, so true is passed for every entry.
     */
    private static Account[] filterAccounts(Account[] accounts) {
        if (accounts == null || accounts.length == 0)
            return accounts;
        List<Account> list = new ArrayList<Account>();
        for (Account a : accounts) {
            if (!BlackLists.shouldBlockAccount(a.type, true))
                list.add(a);
        }
        return list.toArray(new Account[0]);
    }

    private static AuthenticatorDescription[] filterAuthenticators(AuthenticatorDescription[] authenticators) {
        if (authenticators == null || authenticators.length == 0)
            return authenticators;
        List<AuthenticatorDescription> list = new ArrayList<AuthenticatorDescription>();
        for (AuthenticatorDescription a : authenticators) {
            // An authenticator is kept only if neither its account type nor its packageName is
            // blocked.
            if (!BlackLists.shouldBlockAccount(a.type, true) && !BlackLists.shouldBlockPackage(a.packageName))
                list.add(a);
        }
        return list.toArray(new AuthenticatorDescription[0]);
    }

    /**
     * The visibility map is handed to the remote manager unchanged.
     */
    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility) {
        boolean result = false;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.addAccountExplicitlyWithVisibility(DAClient.getVUid(), account, password, extras, visibility);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getAccountVisibility(Account account, String packageName) {
        // -1 is returned when the type is blocked or the remote call fails.
        int result = -1;
        try {
            if (!BlackLists.shouldBlockAccount(account.type, false))
                result = mDAAccountManager.getAccountVisibility(DAClient.getVUid(), account, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean setAccountVisibility(Account a, String packageName, int newVisibility) {
        boolean result = false;
        try {
            if (!BlackLists.shouldBlockAccount(a.type, false))
                result = mDAAccountManager.setAccountVisibility(DAClient.getVUid(), a, packageName, newVisibility);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Map getAccountsAndVisibilityForPackage(String packageName, String accountType) {
        Map result = null;
        try {
            // A blocked type gets a fresh empty LinkedHashMap instead of the remote map, and so
            // does a failed call.
            result = BlackLists.shouldBlockAccount(accountType, false)? new LinkedHashMap():
                    mDAAccountManager.getAccountsAndVisibilityForPackage(DAClient.getVUid(), packageName, accountType);
        } catch (RemoteException e) {
            result = new LinkedHashMap();
            e.printStackTrace();
        }
        return result;
    }

    public Map getPackagesAndVisibilityForAccount(Account account) {
        Map result = null;
        try {
            // Same fallback as the method above, but with an empty HashMap.
            result = BlackLists.shouldBlockAccount(account.type, false)? new HashMap():
                    mDAAccountManager.getPackagesAndVisibilityForAccount(DAClient.getVUid(), account);
        } catch (RemoteException e) {
            result = new HashMap();
            e.printStackTrace();
        }
        return result;
    }
}
