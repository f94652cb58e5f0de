package com.zenralix.mdremote.service;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.os.Bundle;

import com.zenralix.doubleagent.service.account.DAContentService;
import com.zenralix.mdremote.common.IContentService2;

import java.util.List;

final class ContentServiceStub extends IContentService2.Stub {
    private DAContentService contentService;

    ContentServiceStub(DAContentService contentService) {
        this.contentService = contentService;
    }

    @Override
    public final boolean isSyncPending(int vuid, Account account, String providerName) {
        return contentService.isSyncPending(vuid, account, providerName);
    }

    @Override
    public final String[] getSyncAdapterPackagesForAuthority(int vuid, String accountType) {
        return contentService.getSyncAdapterPackagesForAuthority(vuid, accountType);
    }

    @Override
    public final boolean isSyncActive(int vuid, Account account, String authority) {
        return contentService.isSyncActive(vuid, account, authority);
    }

    @Override
    public final void cancelRequest(int vuid, SyncRequest request) {
        contentService.cancelRequest(vuid, request);
    }

    @Override
    public final void addStatusChangeListener(int vuid, int mask, ISyncStatusObserver callback) {
        contentService.addStatusChangeListener(vuid, mask, callback);
    }

    @Override
    public final void cancelSync(int vuid, Account account, String providerName) {
        contentService.cancelSync(vuid, account, providerName);
    }

    @Override
    public final int getIsSyncable(int vuid, Account account, String providerName) {
        return contentService.getIsSyncable(vuid, account, providerName);
    }

    @Override
    public final void removePeriodicSync(int vuid, Account account, String providerName, Bundle extras) {
        contentService.removePeriodicSync(vuid, account, providerName, extras);
    }

    @Override
    public final void requestSync(int vuid, Account account, String authority, Bundle extras) {
        contentService.requestSync(vuid, account, authority, extras);
    }

    @Override
    public final void setSyncAutomatically(int vuid, Account account, String providerName, boolean sync) {
        contentService.setSyncAutomatically(vuid, account, providerName, sync);
    }

    @Override
    public final List<PeriodicSync> getPeriodicSyncs(int vuid, Account account, String providerName) {
        return contentService.getPeriodicSyncs(vuid, account, providerName);
    }

    @Override
    public final void sync(int vuid, SyncRequest request) {
        contentService.sync(vuid, request);
    }

    @Override
    public final List<SyncInfo> getCurrentSyncs(int vuid) {
        return contentService.getCurrentSyncs(vuid);
    }

    @Override
    public final boolean getSyncAutomatically(int vuid, Account account, String providerName) {
        return contentService.getSyncAutomatically(vuid, account, providerName);
    }

    @Override
    public final boolean getMasterSyncAutomatically(int vuid) {
        return contentService.getMasterSyncAutomatically(vuid);
    }

    @Override
    public final void setMasterSyncAutomatically(int vuid, boolean sync) {
        contentService.setMasterSyncAutomatically(vuid, sync);
    }

    @Override
    public final void removeStatusChangeListener(int vuid, ISyncStatusObserver callback) {
        contentService.removeStatusChangeListener(vuid, callback);
    }

    @Override
    public final void addPeriodicSync(int vuid, Account account, String providerName, Bundle extras, long pollFrequency) {
        contentService.addPeriodicSync(vuid, account, providerName, extras, pollFrequency);
    }

    @Override
    public final void setIsSyncable(int vuid, Account account, String authority, int value) {
        contentService.setIsSyncable(vuid, account, authority, value);
    }

}
