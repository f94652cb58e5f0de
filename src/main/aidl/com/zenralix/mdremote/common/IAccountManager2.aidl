package com.zenralix.mdremote.common;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import com.zenralix.doubleagent.service.account.AccountWrapper;

interface IAccountManager2 {
    void onUserAdded(int user);
    void clearPassword(int user, in Account account);
    boolean isManagedAccount(int user, String accountManagerPkg);
    String getUserData(int user, in Account account, String key);
    void onPluginAutoUpgradeSystemPackage(String pluginPackage, boolean added);
    void hasFeatures(int user, IAccountManagerResponse response, in Account account, in String[] features);
    void addAccount(int user, IAccountManagerResponse response, String accountType, String authTokenType, in String[] requiredFeatures, boolean expectActivityLaunch, in Bundle optionsIn);
    void onPluginPackageAdded(int user, String packageName, boolean added);
    String getPassword(int user, in Account account);
    void setUserData(int user, in Account account, String key, String value);
    boolean removeAccountExplicitly(int user, in Account account);
    Account[] getAccounts(int user, String account);
    String getPreviousName(int user, in Account account);
    Account[] getManagedAccountsAsUser(int user, String pkg);
    AccountWrapper[] getAccountsDetail(int user, String type);
    void getAuthTokenLabel(int user, IAccountManagerResponse response, String accountType, String authTokenType);
    void updateCredentials(int user, IAccountManagerResponse response, in Account account, String accountType, boolean loginOptionsm, in Bundle options);
    String peekAuthToken(int user, in Account account, String authTokenType);
    void confirmCredentialsAsUser(int user, IAccountManagerResponse response, in Account account, in Bundle options, boolean expectActivityLaunch);
    void getAuthToken(int user, IAccountManagerResponse response, in Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, in Bundle optionsIn);
    void removeAccountAsUser(int user, IAccountManagerResponse response, in Account account, boolean expectActivityLaunch);
    void getAccountsByFeatures(int user, IAccountManagerResponse response, String accountType, in String[] features);
    void invalidateAuthToken(int user, String accountType, String authToken);
    void setAuthToken(int user, in Account account, String authTokenType, String authToken);
    void checkInGooglePlay(int user);
    void editProperties(int user, IAccountManagerResponse response, String mAmOptions, boolean mOnlyAccountType);
    void renameAccount(int user, IAccountManagerResponse response, in Account accountToRename, String name);
    void setPassword(int user, in Account account, String password);
    boolean addAccountExplicitly(int callingUserId, in Account account, String password, in Bundle userdata);
    boolean accountAuthenticated(int callingUserId, in Account account);
    boolean addAccountExplicitlyWithVisibility(int callingUserId, in Account account, String password, in Bundle extras, in Map packageMap);
    boolean setAccountVisibility(int callingUserId, in Account account, String packageName, int visibility);
    int getAccountVisibility(int callingUserId, in Account account, String packageName);
    Map getAccountsAndVisibilityForPackage(int callingUserId, String packageName, String accountType);
    Map getPackagesAndVisibilityForAccount(int callingUserId, in Account account);
}
