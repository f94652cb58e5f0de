package com.zenralix.doubleagent.service;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;

interface IDAContentService {
    void requestSync(int vuid, in Account account, String authority, in Bundle extras);
    void sync(int vuid, in SyncRequest syncRequest);
    void cancelSync(int vuid, in Account account, String authority);
    void cancelRequest(int vuid, in SyncRequest syncRequest);
    boolean getSyncAutomatically(int vuid, in Account account, String authority);
    void setSyncAutomatically(int vuid, in Account account, String authority, boolean sync);
    List<PeriodicSync> getPeriodicSyncs(int vuid, in Account account, String authority);
    void addPeriodicSync(int vuid, in Account account, String authority, in Bundle extras, long pollFrequencySeconds);
    void removePeriodicSync(int vuid, in Account account, String authority, in Bundle extras);
    int getIsSyncable(int vuid, in Account account, String authority);
    void setIsSyncable(int vuid, in Account account, String authority, int syncable);
    List<SyncInfo> getCurrentSyncs(int vuid);
    boolean isSyncActive(int vuid, in Account account, String authority);
    boolean isSyncPending(int vuid, in Account account, String authority);
    void addStatusChangeListener(int vuid, int mask, ISyncStatusObserver observer);
    void removeStatusChangeListener(int vuid, ISyncStatusObserver observer);
    void setMasterSyncAutomatically(int vuid, boolean flag);
    boolean getMasterSyncAutomatically(int vuid);
    String[] getSyncAdapterPackagesForAuthority(int vuid, String authority);
    void unregisterContentObserver(IContentObserver observer);
    void registerContentObserver(in Uri uri, boolean notifyForDescendants, IContentObserver observer, int userHandle);
    void notifyChange(in Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, int flags, int userHandle);
}
