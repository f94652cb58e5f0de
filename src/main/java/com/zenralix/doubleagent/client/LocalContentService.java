/*
 * Forwards sync, sync-status and content-observer calls from the client side to one
 * IDAContentService held by a process-wide singleton. initialize must run before getInstance
 * returns anything but null, and only the first call sets the service. Sync calls pass
 * DAClient.getVUid() as the first remote argument. The three observer methods take positional
 * Object arrays and pass no such id. Every method catches RemoteException, prints it and carries
 * on, so callers see a default value instead of a failure.
 */
package com.zenralix.doubleagent.client;

import android.accounts.Account;
import android.content.ISyncStatusObserver;
import android.content.PeriodicSync;
import android.content.SyncInfo;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.IDAContentService;

import java.util.ArrayList;
import java.util.List;

public class LocalContentService {
    /**
     * Set once by initialize and returned as is by getInstance, so it is null until that call.
     */
    private static LocalContentService _instance;

    /**
     * A second call, even with a different service, is ignored; the instance keeps the service
     * from the first call.
     */
    public static void initialize(IDAContentService mService) {
        if (_instance == null) {
            _instance = new LocalContentService(mService);
        }
    }

    public static LocalContentService getInstance() {
        return _instance;
    }

    private LocalContentService(IDAContentService mService) {
        this.mDAContentService = mService;
    }

    private IDAContentService mDAContentService;

    /**
     * A failed binder call is only printed, so the caller cannot tell that the sync was never
     * requested.
     */
    public void requestSync(Account account, String authority, Bundle extras) {
        try {
            mDAContentService.requestSync(DAClient.getVUid(), account, authority, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sync(SyncRequest request) {
        try {
            mDAContentService.sync(DAClient.getVUid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelSync(Account account, String authority) {
        try {
            mDAContentService.cancelSync(DAClient.getVUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelRequest(SyncRequest request) {
        try {
            mDAContentService.cancelRequest(DAClient.getVUid(), request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the remote call throws, the same as a real "off" answer.
     */
    public boolean getSyncAutomatically(Account account, String providerName) {
        boolean res = false;
        try {
            res = mDAContentService.getSyncAutomatically(DAClient.getVUid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void setSyncAutomatically(Account account, String providerName, boolean sync) {
        try {
            mDAContentService.setSyncAutomatically(DAClient.getVUid(), account, providerName, sync);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty list is only a fallback for RemoteException; on success the list the service
     * returns replaces it as is.
     */
    public List<PeriodicSync> getPeriodicSyncs(Account account, String providerName) {
        List<PeriodicSync> res = new ArrayList<PeriodicSync>();
        try {
            res = mDAContentService.getPeriodicSyncs(DAClient.getVUid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void addPeriodicSync(Account account, String providerName, Bundle extras, long pollFrequency) {
        try {
            mDAContentService.addPeriodicSync(DAClient.getVUid(), account, providerName, extras, pollFrequency);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removePeriodicSync(Account account, String providerName, Bundle extras) {
        try {
            mDAContentService.removePeriodicSync(DAClient.getVUid(), account, providerName, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to -1 when the remote call fails.
     */
    public int getIsSyncable(Account account, String providerName) {
        int res = -1;
        try {
            res = mDAContentService.getIsSyncable(DAClient.getVUid(), account, providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void setIsSyncable(Account account, String providerName, int syncable) {
        try {
            mDAContentService.setIsSyncable(DAClient.getVUid(), account, providerName, syncable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yields an empty list only when the remote call fails.
     */
    public List<SyncInfo> getCurrentSyncs() {
        List<SyncInfo> res = new ArrayList<SyncInfo>();
        try {
            res = mDAContentService.getCurrentSyncs(DAClient.getVUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean isSyncActive(Account account, String authority) {
        boolean res = false;
        try {
            res = mDAContentService.isSyncActive(DAClient.getVUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean isSyncPending(Account account, String authority) {
        boolean res = false;
        try {
            res = mDAContentService.isSyncPending(DAClient.getVUid(), account, authority);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void addStatusChangeListener(int mask, ISyncStatusObserver callback) {
        try {
            mDAContentService.addStatusChangeListener(DAClient.getVUid(), mask, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeStatusChangeListener(ISyncStatusObserver callback) {
        try {
            mDAContentService.removeStatusChangeListener(DAClient.getVUid(), callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the list getters, a failed call yields null, so callers must null-check the array.
     */
    public String[] getSyncAdapterPackagesForAuthority(String providerName) {
        String[] res = null;
        try {
            res = mDAContentService.getSyncAdapterPackagesForAuthority(DAClient.getVUid(), providerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void setMasterSyncAutomatically(boolean flag) {
        try {
            mDAContentService.setMasterSyncAutomatically(DAClient.getVUid(), flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fallback here is true, the opposite of the other boolean getters, so a failed call
     * reports master sync as on.
     */
    public boolean getMasterSyncAutomatically() {
        boolean res = true;
        try {
            res = mDAContentService.getMasterSyncAutomatically(DAClient.getVUid());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Expects objs as [Uri, Boolean, IContentObserver, Integer] in that order. A shorter array or
     * a wrong type throws ArrayIndexOutOfBoundsException or ClassCastException, and a null in slot
     * 1 or 3 throws NullPointerException on unboxing; none of these is caught here.
     */
    public void registerContentObserver(Object[] objs) {

        try {
            mDAContentService.registerContentObserver((Uri) objs[0], (boolean) objs[1], (IContentObserver) objs[2],
                    (int) objs[3]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only objs[0] is read, and it must be the IContentObserver that was registered.
     */
    public void unregisterContentObserver(Object[] objs) {
        try {
            mDAContentService.unregisterContentObserver((IContentObserver) objs[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects [Uri, IContentObserver, Boolean, Integer, Integer]; the same cast and unboxing rules
     * as registerContentObserver apply.
     */
    public void notifyChange(Object[] objs) {
        try {
            mDAContentService.notifyChange((Uri) objs[0], (IContentObserver) objs[1], (boolean) objs[2],
                    (int) objs[3], (int) objs[4]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
