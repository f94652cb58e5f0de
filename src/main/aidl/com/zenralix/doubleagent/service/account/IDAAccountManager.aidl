package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import com.zenralix.doubleagent.service.account.AccountWrapper;

interface IDAAccountManager {
    void addAccount(int vuid, IAccountManagerResponse response, String accountType, String authTokenType, in String[] requiredFeatures, boolean expectActivityLaunch, in Bundle optionsIn);
    boolean addAccountExplicitly(int vuid, in Account account, String password, in Bundle extras);
    void getAuthToken(int vuid, IAccountManagerResponse response, in Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, in Bundle loginOptions);
    boolean isManagedAccount(int vuid, String accountType);
    String getPassword(int vuid, in Account account);
    String getUserData(int vuid, in Account account, String key);
    void setPassword(int vuid, in Account account, String password);
    void clearPassword(int vuid, in Account account);
    void confirmCredentialsAsUser(int vuid, IAccountManagerResponse response, in Account account, in Bundle options, boolean expectActivityLaunch);
    void editProperties(int vuid, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch);
    AccountWrapper[] getAccountsDetail(int vuid, String type);
    Account[] getAccounts(int vuid, String type);
    void getAccountsByFeatures(int vuid, IAccountManagerResponse response, String accountType, in String[] features);
    void hasFeatures(int vuid, IAccountManagerResponse response, in Account account, in String[] features);
    void removeAccountAsUser(int vuid, IAccountManagerResponse response, in Account account, boolean expectActivityLaunch);
    boolean removeAccountExplicitly(int vuid, in Account account);
    void invalidateAuthToken(int vuid, String accountType, String authToken);
    String peekAuthToken(int vuid, in Account account, String authTokenType);
    void setAuthToken(int vuid, in Account account, String authTokenType, String authToken);
    void setUserData(int vuid, in Account account, String key, String value);
    void updateCredentials(int vuid, IAccountManagerResponse response, in Account account, String authTokenType, boolean expectActivityLaunch, in Bundle loginOptions);
    boolean accountAuthenticated(int vuid, in Account account);
    void getAuthTokenLabel(int vuid, IAccountManagerResponse response, String accountType, String authTokenType);
    void renameAccount(int vuid, IAccountManagerResponse response, in Account accountToRename, String newName);
    String getPreviousName(int vuid, in Account account);
    AuthenticatorDescription[] getManagedAuthenticatorTypesAsUser(int vuid);
    boolean addAccountExplicitlyWithVisibility(int vuid, in Account account, String password, in Bundle extras, in Map extraPackagesVisibility);
    boolean setAccountVisibility(int vuid, in Account a, String packageName, int newVisibility);
    int getAccountVisibility(int vuid, in Account a, String packageName);
    Map getAccountsAndVisibilityForPackage(int vuid, String packageName, String accountType);
    Map getPackagesAndVisibilityForAccount(int vuid, in Account a);
}
