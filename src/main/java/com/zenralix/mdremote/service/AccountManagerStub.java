package com.zenralix.mdremote.service;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.account.DAAccountManager;
import com.zenralix.doubleagent.service.account.AccountWrapper;
import com.zenralix.mdremote.common.IAccountManager2;

import java.util.Map;

final class AccountManagerStub extends IAccountManager2.Stub {
    private static AccountManagerStub instance;
    private DAAccountManager accountManager;

    public static AccountManagerStub getInstance(DAAccountManager accountManager) {
        if (instance == null) {
            instance = new AccountManagerStub(accountManager);
        }
        return instance;
    }

    private AccountManagerStub(DAAccountManager manager) {
        accountManager = manager;
    }

    @Override
    public final void onUserAdded(int user) {
        accountManager.onUserAdded(user);
    }

    @Override
    public final void clearPassword(int user, Account account) {
        accountManager.clearPassword(user, account);
    }

    @Override
    public final boolean isManagedAccount(int user, String accountManagerPkg) {
        return accountManager.isManagedAccount(user, accountManagerPkg);
    }

    @Override
    public final String getUserData(int user, Account account, String key) {
        return accountManager.getUserData(user, account, key);
    }

    @Override
    public final void onPluginAutoUpgradeSystemPackage(String pluginPackage, boolean added) {
        accountManager.onPluginAutoUpgradeSystemPackage(pluginPackage, added);
    }

    @Override
    public final void hasFeatures(int user, IAccountManagerResponse response, Account account, String[] features) {
        accountManager.hasFeatures(user, response, account, features);
    }

    @Override
    public final void addAccount(int user, IAccountManagerResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, boolean expectActivityLaunch, Bundle optionsIn) {
        accountManager.addAccount(user, response, accountType, authTokenType, requiredFeatures, expectActivityLaunch,
                optionsIn);
    }

    @Override
    public final void onPluginPackageAdded(int user, String packageName, boolean added) {
        accountManager.onPluginPackageAdded(user, packageName, added);
    }

    @Override
    public final String getPassword(int user, Account account) {
        return accountManager.getPassword(user, account);
    }

    @Override
    public final void setUserData(int user, Account account, String key, String value) {
        accountManager.setUserData(user, account, key, value);
    }

    @Override
    public final boolean removeAccountExplicitly(int user, Account account) {
        return accountManager.removeAccountExplicitly(user, account);
    }

    @Override
    public final Account[] getAccounts(int user, String account) {
        return accountManager.getAccounts(user, account);
    }

    @Override
    public final String getPreviousName(int user, Account account) {
        return accountManager.getPreviousName(user, account);
    }

    @Override
    public final Account[] getManagedAccountsAsUser(int user, String pkg) {
        return accountManager.getManagedAccountsAsUser(user, pkg);
    }

    @Override
    public final AccountWrapper[] getAccountsDetail(int user, String type) {
        return accountManager.getAccountsDetail(user, type);
    }

    @Override
    public final void getAuthTokenLabel(int user, IAccountManagerResponse response, String accountType,
            String authTokenType) throws RemoteException {
        accountManager.getAuthTokenLabel(user, response, accountType, authTokenType);
    }

    @Override
    public final void updateCredentials(int user, IAccountManagerResponse response, Account account, String accountType,
            boolean loginOptionsm, Bundle options) {
        accountManager.updateCredentials(user, response, account, accountType, loginOptionsm, options);
    }

    @Override
    public final String peekAuthToken(int user, Account account, String authTokenType) {
        return accountManager.peekAuthToken(user, account, authTokenType);
    }

    @Override
    public final void confirmCredentialsAsUser(int user, IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        accountManager.confirmCredentialsAsUser(user, response, account, options, expectActivityLaunch);
    }

    @Override
    public final void getAuthToken(int user, IAccountManagerResponse response, Account account, String authTokenType,
            boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle optionsIn) {
        accountManager.getAuthToken(user, response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch,
                optionsIn);
    }

    @Override
    public final void removeAccountAsUser(int user, IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        accountManager.removeAccountAsUser(user, response, account, expectActivityLaunch);
    }

    @Override
    public final void getAccountsByFeatures(int user, IAccountManagerResponse response, String accountType, String[] features) {
        accountManager.getAccountsByFeatures(user, response, accountType, features);
    }

    @Override
    public final void invalidateAuthToken(int user, String accountType, String authToken) {
        accountManager.invalidateAuthToken(user, accountType, authToken);
    }

    @Override
    public final void setAuthToken(int user, Account account, String authTokenType, String authToken) {
        accountManager.setAuthToken(user, account, authTokenType, authToken);
    }

    @Override
    public final void checkInGooglePlay(int user) {
        accountManager.checkInGooglePlay(user);
    }

    @Override
    public final void editProperties(int user, IAccountManagerResponse response, String mAmOptions, boolean mOnlyAccountType) {
        accountManager.editProperties(user, response, mAmOptions, mOnlyAccountType);
    }

    @Override
    public final void renameAccount(int user, IAccountManagerResponse response, Account accountToRename, String name) {
        accountManager.renameAccount(user, response, accountToRename, name);
    }

    @Override
    public final void setPassword(int user, Account account, String password) {
        accountManager.setPassword(user, account, password);
    }

    @Override
    public final boolean addAccountExplicitly(int callingUserId, Account account, String password, Bundle userdata) {
        return accountManager.addAccountExplicitly(callingUserId, account, password, userdata);
    }

    @Override
    public final boolean accountAuthenticated(int callingUserId, Account account) {
        return accountManager.accountAuthenticated(callingUserId, account);
    }

    @Override
    public final boolean addAccountExplicitlyWithVisibility(int callingUserId, Account account, String password,
            Bundle extras, Map packageMap) throws RemoteException {
        return accountManager.addAccountExplicitlyWithVisibility(callingUserId, account, password, extras, packageMap);
    }

    @Override
    public final boolean setAccountVisibility(int callingUserId, Account account, String packageName, int visibility)
            throws RemoteException {
        return accountManager.setAccountVisibility(callingUserId, account, packageName, visibility);
    }

    @Override
    public final int getAccountVisibility(int callingUserId, Account account, String packageName) throws RemoteException {
        return accountManager.getAccountVisibility(callingUserId, account, packageName);
    }

    @Override
    public final Map getAccountsAndVisibilityForPackage(int callingUserId, String packageName, String accountType)
            throws RemoteException {
        return accountManager.getAccountsAndVisibilityForPackage(callingUserId, packageName, accountType);
    }

    @Override
    public final Map getPackagesAndVisibilityForAccount(int callingUserId, Account account) throws RemoteException {
        return accountManager.getPackagesAndVisibilityForAccount(callingUserId, account);
    }

}
