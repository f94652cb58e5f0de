/*
 * Keeps, per vuid, the list of download requests enqueued through this service, saves them to a
 * config file as a versioned Parcel, and filters download-complete intents against them.
 * systemReady must run first: it loads the file, drops entries the system download provider no
 * longer lists, and registers the binder as the "download" service. enqueue bumps currentVersion
 * and schedules a delayed save on the main-thread handler, so a client whose version is older gets
 * the list again from getDownloadConfig. Registered observers are told synchronously when a
 * tracked download completes.
 */
package com.zenralix.doubleagent.service;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.LocalPackageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DADownloadManager extends IDADownloadManager.Stub {
    private static final String DOWNLOAD_CONFIG = ".downloadconfig";
    /**
     * Format version written at the head of the config file; loadConfig refuses files whose stored
     * version is higher.
     */
    private static final int VERSION = 1;
    private static final int MSG_SAVE = 1;
    /**
     * Written once, under the class lock, in getInstance. It is volatile so that the
     * double-checked read outside the lock sees a fully built object.
     */
    private static volatile DADownloadManager instance;
    private DAActivityManager mDaActivityManager;
    /**
     * Change counter for the download table. It starts at VERSION and each enqueue increments it;
     * getDownloadConfig compares it with the client's copy to decide whether to send the list.
     */
    private volatile int currentVersion = VERSION;

    private Handler uiHandler;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE:
                    saveDownloadConfig();
                    break;
            }
            return false;
        }
    };
    /**
     * Guarded by its own monitor, which is separate from mDownloads. The contains check keeps each
     * observer registered at most once.
     */
    private List<IDownloadObserver> mObservers = new ArrayList<>();

    /**
     * Maps each vuid to that user's requests, and serves as the lock object for table access.
     */
    private final SparseArray<List<DADownloadRequest>> mDownloads = new SparseArray<>();

    private DADownloadManager(DAActivityManager activityManager) {
        mDaActivityManager = activityManager;
        uiHandler = new Handler(Looper.getMainLooper(), mCallback);
    }

    /**
     * Only the first call's activityManager is used; later calls return the existing instance and
     * ignore the argument.
     */
    protected static DADownloadManager getInstance(DAActivityManager activityManager) {
        if (instance == null) {
            synchronized (DADownloadManager.class) {
                if (instance == null) {
                    instance = new DADownloadManager(activityManager);
                }
            }
        }
        return instance;
    }

    /**
     * The order matters here. The table is loaded from disk before it is pruned against the
     * download provider, and the binder is registered only after both steps.
     */
    protected void systemReady() {
        loadConfig();
        mergeDownloadInfos();
        DAServiceManager.getInstance().registerService("download", asBinder());
    }

    /**
     * Non-completion intents and intents without an id pass through unchanged, and an id not
     * tracked for this vuid yields null. For a tracked id, observers are notified first. An empty
     * notification package keeps the original intent, and a package different from the caller's
     * yields null. With a matching package, an empty class keeps the original, a matching class
     * gets a rewritten intent, and any other class yields null.
     */
    @Override
    public Intent interceptDownloadComplete(int vuid, Intent oIntent, ComponentName callerComponentName){
        Intent result = oIntent;
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, oIntent.getAction())) {
            // The extra defaults to -1 when it is missing, so only ids of 0 and above are looked
            // up.
            long mId = oIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mId > -1) {
                DADownloadRequest downloadRequest = null;
                // Searches this vuid's list under the table lock; the first request with the same
                // id wins.
                synchronized (mDownloads) {
                    List<DADownloadRequest> downloads = mDownloads.get(vuid);
                    if (downloads != null) {
                        for (DADownloadRequest itemRequest : downloads) {
                            if (itemRequest.id == mId) {
                                downloadRequest = itemRequest;
                                break;
                            }
                        }
                    }
                }

                if (downloadRequest != null) {
                    notifyDownloadComplete(mId);
                    if (!TextUtils.isEmpty(downloadRequest.notificationPkg)) {
                        if(TextUtils.equals(downloadRequest.notificationPkg, callerComponentName.getPackageName())){
                            if (!TextUtils.isEmpty(downloadRequest.notificationClass)) {
                                if(TextUtils.equals(downloadRequest.notificationClass, callerComponentName.getClassName())){
                                    result = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
                                    result.setClassName(downloadRequest.notificationPkg, downloadRequest.notificationClass);
                                    if (downloadRequest.notificationextras != null) {
                                        result.putExtra("notificationextras", downloadRequest.notificationextras);
                                    }
                                    result.setData(ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"),
                                            downloadRequest.id));
                                }else {
                                    result = null;
                                }
                            }
                        }else {
                            result = null;
                        }
                    }
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Copies this vuid's requests into the caller's list only when currentVersion is above
     * clientVersion and the list is non-null, and returns currentVersion either way. Example: with
     * the server at 3, a client at 3 gets nothing plus 3, while a client at 1 gets the list plus
     * 3.
     */
    @Override
    public int getDownloadConfig(int vuid, int clientVersion, List<DADownloadRequest> requests) {
        synchronized (mDownloads) {
            if (currentVersion > clientVersion && requests != null) {
                List<DADownloadRequest> downloads = mDownloads.get(vuid);
                if (downloads != null) {
                    requests.addAll(downloads);
                }
            }
        }
        return currentVersion;
    }

    @Override
    public void enqueue(int vuid, DADownloadRequest downloadRequest) {
        synchronized (mDownloads) {
            // The counter is bumped before the request is added, so any client holding the older
            // number refetches on its next getDownloadConfig.
            currentVersion++;
            List<DADownloadRequest> downloads = mDownloads.get(vuid);
            if (downloads == null) {
                downloads = new ArrayList<>();
                mDownloads.put(vuid, downloads);
            }
            downloads.add(downloadRequest);
        }
        requestSave(false);
    }

    @Override
    public void onMobileAppDownloadAutoCancel(String pkg) {
        mDaActivityManager.onMobileAppDownloadAutoCancel(pkg);
    }

    /**
     * Wraps a provider binder so that calls made through it run with this process's identity
     * rather than the caller's.
     */
    @Override
    public IBinder getWrappedProvider(IBinder provider) {
        return new BinderDelegate(provider);
    }

    /**
     * Debounces saves. Removing any pending MSG_SAVE first means that a burst of requests within
     * 5000 ms produces one write, timed from the last request; immed sends it with no delay.
     */
    private void requestSave(boolean immed) {
        uiHandler.removeMessages(MSG_SAVE);
        uiHandler.sendEmptyMessageDelayed(MSG_SAVE, immed ? 0 : 5000);
    }

    public void registerDownloadObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (!mObservers.contains(observer)) {
                    mObservers.add(observer);
                }
            }
        }
    }

    public void unregisterDownloadObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (mObservers) {
                mObservers.remove(observer);
            }
        }
    }

    /**
     * Calls each observer while holding mObservers, so observers run on the calling thread, and a
     * register or unregister from another thread waits until the loop ends.
     */
    protected void notifyDownloadStarted(int vuid, long downloadID, String packageName, String notificationClass) {
        synchronized (mObservers) {
            for (IDownloadObserver observer : mObservers) {
                observer.onDownLoadStart(vuid, downloadID, packageName, notificationClass);
            }
        }
    }

    protected void notifyDownloadRemoved(long... downloadID) {
        synchronized (mObservers) {
            for (IDownloadObserver observer : mObservers) {
                observer.onDownLoadRemove(downloadID);
            }
        }
    }

    protected void notifyDownloadComplete(long downloadID) {
        synchronized (mObservers) {
            for (IDownloadObserver observer : mObservers) {
                observer.onDownloadComplete(downloadID);
            }
        }
    }

    /**
     * Queries the download provider for its _id column and removes every stored request whose id
     * is absent. With rows present, each vuid list is filtered through an iterator so removal
     * during the walk is allowed. With zero rows, the whole table is cleared, and a null cursor
     * leaves it untouched. A save is scheduled only if something was dropped.
     */
    private void mergeDownloadInfos() {
        Context context = mDaActivityManager.getContext();
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://downloads/my_downloads"), new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Set<Long> allIds = new HashSet<>();
                while (cursor.moveToNext()) {
                    allIds.add(cursor.getLong(0));
                }
                boolean changed = false;
                synchronized (mDownloads) {
                    int num = mDownloads.size();
                    for (int i = 0; i < num; i++) {
                        List<DADownloadRequest> downloads = mDownloads.valueAt(i);
                        if (downloads != null) {
                            Iterator<DADownloadRequest> iterator = downloads.iterator();
                            while (iterator.hasNext()) {
                                DADownloadRequest downloadRequest = iterator.next();
                                if (!allIds.contains(downloadRequest.id)) {
                                    iterator.remove();
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                if (changed) {
                    requestSave(false);
                }
            } else {
                // The size is taken before clearing so that a save is requested only when there
                // was something to drop.
                int num = mDownloads.size();
                synchronized (mDownloads) {
                    mDownloads.clear();
                }
                if (num > 0) {
                    requestSave(false);
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads an int version, an int vuid count, and then, for each vuid, its id, a request count
     * and that many DADownloadRequest records, the same layout saveDownloadConfig writes. Any
     * exception is printed and stops loading; entries already put in the table stay.
     */
    private void loadConfig() {
        // Starts from an empty table, so a missing or rejected file leaves no downloads.
        mDownloads.clear();
        File file = LocalPackageService.getConfigPath(DOWNLOAD_CONFIG);
        if (!file.exists()) {
            return;
        }
        Parcel p = Parcel.obtain();
        try {
            // Reads the whole file into one buffer. A short read stops loading before any
            // unmarshalling.
            byte[] data = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            int nread;
            try {
                nread = fis.read(data);
            } finally {
                fis.close();
            }
            if (nread != data.length) {
                return;
            }
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            int version = p.readInt();
            if (version > VERSION) {
                return;
            }
            // A stored version of 0 or below, or any vuid that is no longer a known user, marks
            // the file to be rewritten in the current format.
            boolean hasLowVerdion = version <= 0;
            int vuidCount = p.readInt();
            int[] vuids = mDaActivityManager.getPackageManager().getUsers();
            synchronized (mDownloads) {
                for (int i = 0; i < vuidCount; i++) {
                    int vuid = p.readInt();
                    boolean validVuid = false;
                    for (int id : vuids) {
                        if (id == vuid) {
                            validVuid = true;
                            break;
                        }
                    }
                    int size = p.readInt();
                    ArrayList<DADownloadRequest> downloads = new ArrayList<>();
                    // Records for an unknown vuid are still read, so that the parcel position
                    // stays aligned with the next vuid block.
                    for (int j = 0; j < size; j++) {
                        DADownloadRequest downloadRequest = new DADownloadRequest(p);
                        downloads.add(downloadRequest);
                    }
                    if (validVuid) {
                        mDownloads.put(vuid, downloads);
                    } else {
                        hasLowVerdion = true;
                    }
                }
                if (hasLowVerdion) {
                    // Writes at once on this thread, already inside the table lock, instead of
                    // going through requestSave.
                    saveDownloadConfig();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.recycle();
        }
    }

    /**
     * Serialises the whole table under its lock and overwrites the config file. I/O errors are
     * printed, not rethrown.
     */
    private void saveDownloadConfig() {
        synchronized (mDownloads) {
            Parcel p = Parcel.obtain();
            byte[] parcelBytes;

            try {
                p.writeInt(VERSION);
                int num = mDownloads.size();
                p.writeInt(num);
                for (int i = 0; i < num; i++) {
                    int vuid = mDownloads.keyAt(i);
                    p.writeInt(vuid);
                    List<DADownloadRequest> downloads = mDownloads.valueAt(i);
                    p.writeInt(downloads.size());
                    for (int j = 0; j < downloads.size(); j++) {
                        downloads.get(j).writeToParcel(p, 0);
                    }
                }
                // marshall copies the bytes out before recycle returns the Parcel to its pool.
                parcelBytes = p.marshall();
            } finally {
                p.recycle();
            }
            File file = LocalPackageService.getConfigPath(DOWNLOAD_CONFIG);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(parcelBytes);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Observer whose three callbacks all do nothing; subclasses can override only the ones they
     * need.
     */
    public static class DownloadObserverImpl implements IDownloadObserver {
        @Override
        public void onDownLoadStart(int vuid, long downloadID, String packageName, String notificationPkg) {
            // do nothing
        }

        @Override
        public void onDownLoadRemove(long... id) {
            // do nothing
        }

        @Override
        public void onDownloadComplete(long downloadID) {
            // do nothing
        }
    }

    /**
     * Forwards every transaction to the wrapped binder with the calling identity cleared. The
     * finally block restores the identity even if transact throws.
     */
    static class BinderDelegate extends Binder {
        private IBinder mRemote;

        public BinderDelegate(IBinder base) {
            mRemote = base;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long ident = Binder.clearCallingIdentity();
            try {
                return mRemote.transact(code, data, reply, flags);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public String getInterfaceDescriptor() {
            long ident = Binder.clearCallingIdentity();
            try {
                return mRemote.getInterfaceDescriptor();
            } catch (RemoteException e) {
                // A remote that throws reports a null descriptor instead.
                return null;
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }

    public interface IDownloadObserver {
        void onDownLoadStart(int vuid, long downloadID, String packageName, String notificationPkg);

        void onDownLoadRemove(long... id);

        void onDownloadComplete(long downloadID);
    }
}
