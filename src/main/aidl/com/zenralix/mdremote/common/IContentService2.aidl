package com.zenralix.mdremote.common;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Bundle;

interface IContentService2 {
    boolean isSyncPending(int vuid, in Account account, String providerName);
    String[] getSyncAdapterPackagesForAuthority(int vuid, String accountType);
    boolean isSyncActive(int vuid, in Account account, String authority);
    void cancelRequest(int vuid, in SyncRequest request);
    void addStatusChangeListener(int vuid, int mask, ISyncStatusObserver callback);
    void cancelSync(int vuid, in Account account, String providerName);
    int getIsSyncable(int vuid, in Account account, String providerName);
    void removePeriodicSync(int vuid, in Account account, String providerName, in Bundle extras);
    void requestSync(int vuid, in Account account, String authority, in Bundle extras);
    void setSyncAutomatically(int vuid, in Account account, String providerName, boolean sync);
    List<PeriodicSync> getPeriodicSyncs(int vuid, in Account account, String providerName);
    void sync(int vuid, in SyncRequest request);
    List<SyncInfo> getCurrentSyncs(int vuid);
    boolean getSyncAutomatically(int vuid, in Account account, String providerName);
    boolean getMasterSyncAutomatically(int vuid);
    void setMasterSyncAutomatically(int vuid, boolean sync);
    void removeStatusChangeListener(int vuid, ISyncStatusObserver callback);
    void addPeriodicSync(int vuid, in Account account, String providerName, in Bundle extras, long pollFrequency);
    void setIsSyncable(int vuid, in Account account, String authority, int value);
}
