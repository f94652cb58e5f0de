/*
 * Hands out the download, package-installer and persistent-storage interfaces by fetching each
 * binder by name from an IDAServiceManager and caching the wrapped interface. initialize must be
 * called with the service manager before any getter; otherwise the getters dereference a null
 * field. Each getter looks in the shared cache first, so a name is looked up remotely only until a
 * non-null interface has been cached for it.
 */
package com.zenralix.doubleagent.client;

import android.os.IBinder;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.IDADownloadManager;
import com.zenralix.doubleagent.service.IDAPersistentStorage;
import com.zenralix.doubleagent.service.IDAServiceManager;
import com.zenralix.doubleagent.service.packageinstaller.IDAPackageInstaller;

import java.util.HashMap;

public class LocalDAServiceManager {
    public static final String PERSISTENT_STORAGE_SERVCE = "persistent";
    public static final String DOWNLOAD_SERVICE = "download";
    public static final String PACKAGE_INSTALLER_SERVCE = "packageinstaller";

    /**
     * volatile, so the double-checked locking in getInstance cannot publish a half-built instance.
     */
    private static volatile LocalDAServiceManager mLocalDAServiceManager;

    private IDAServiceManager mServiceManager;
    /**
     * Static and keyed by the name constants above; each getter casts its entry back to the one
     * interface type it stores under that name.
     */
    private static HashMap<String, Object> sCache = new HashMap<String, Object>();

    private LocalDAServiceManager() {
    }

    public static LocalDAServiceManager getInstance() {
        if (mLocalDAServiceManager == null) {
            synchronized (LocalDAServiceManager.class) {
                if (mLocalDAServiceManager == null) {
                    mLocalDAServiceManager = new LocalDAServiceManager();
                }
            }
        }
        return mLocalDAServiceManager;
    }

    /**
     * Replaces the service manager on every call, but interfaces already in sCache keep coming
     * from the earlier manager.
     */
    public void initialize(IDAServiceManager sm) {
        mServiceManager = sm;
    }

    /**
     * synchronized, so two threads cannot both miss the cache and fetch the binder twice. On
     * RemoteException nothing is cached and null is returned, so the next call retries. A null
     * binder makes Stub.asInterface yield null, and a null entry counts as a miss on the next
     * call.
     */
    public synchronized IDADownloadManager getDownloadManager() {
        Object service = sCache.get(DOWNLOAD_SERVICE);
        if (service != null) {
            return (IDADownloadManager) service;
        } else {
            try {
                IBinder binder = mServiceManager.getService(DOWNLOAD_SERVICE);
                service = IDADownloadManager.Stub.asInterface(binder);
                sCache.put(DOWNLOAD_SERVICE, service);
                return (IDADownloadManager) service;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * Same lookup-and-cache steps as getDownloadManager, under the package-installer name.
     */
    public synchronized IDAPackageInstaller getPackageInstallerService() {
        Object service = sCache.get(PACKAGE_INSTALLER_SERVCE);
        if (service != null) {
            return (IDAPackageInstaller) service;
        } else {
            try {
                IBinder binder = mServiceManager.getService(PACKAGE_INSTALLER_SERVCE);
                service = IDAPackageInstaller.Stub.asInterface(binder);
                sCache.put(PACKAGE_INSTALLER_SERVCE, service);
                return (IDAPackageInstaller) service;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }

        }

    }

    public synchronized IDAPersistentStorage getPersistentStorageService() {
        Object service = sCache.get(PERSISTENT_STORAGE_SERVCE);
        if (service != null) {
            return (IDAPersistentStorage) service;
        } else {
            try {
                IBinder binder = mServiceManager.getService(PERSISTENT_STORAGE_SERVCE);
                service = IDAPersistentStorage.Stub.asInterface(binder);
                sCache.put(PERSISTENT_STORAGE_SERVCE, service);
                return (IDAPersistentStorage) service;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }

        }

    }
}
