/*
 * Fetches, once per process, a DAServiceList parcel that holds the remote manager binders, and
 * hands single binders to the client classes. connectService runs first in each getter. It builds
 * the content URI from the app's own package name. It then calls get_service directly on
 * DAServiceProvider when the current process is the provider's process, and through a content
 * provider client otherwise. Finally it unpacks the list and ties the process's life to the
 * activity-manager binder. A failed fetch leaves the list null, so every getter returns null and
 * the next getter call tries the whole fetch again.
 */
package com.zenralix.parallel;

import android.app.ActivityManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.zenralix.mdremote.common.DAServiceList;
import com.zenralix.mdremote.common.IAccountManager2;
import com.zenralix.mdremote.common.IActivityManager2;
import com.zenralix.mdremote.common.IAppLaunchInfo;
import com.zenralix.mdremote.common.IBadgeManager;
import com.zenralix.mdremote.common.IDownloadManager;
import com.zenralix.mdremote.common.IInstallerObserver;
import com.zenralix.mdremote.common.ILogManager;
import com.zenralix.mdremote.common.INotificationManager2;
import com.zenralix.mdremote.common.IOtherObserverManager;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.common.IParserCache;
import com.zenralix.mdremote.service.DAServiceProvider;

import java.util.List;

class ServiceLocator {
    /**
     * Volatile for the double-checked locking in connectService, so that once the list is written
     * other threads see it without taking the lock.
     */
    private static volatile DAServiceList serviceList;

    private static void connectService(Context context) {
        // The outer check skips the lock on the common path. The inner check stops a thread that
        // waited on the lock from fetching a second time.
        if (serviceList == null) {
            synchronized (ServiceLocator.class) {
                if (serviceList == null) {
                    String serviceUri = String.format("content://%1$s.service_provider", context.getPackageName());
                    Bundle bundle;
                    // In the provider's own process the provider object is called directly instead
                    // of going through a ContentResolver.
                    if (isServiceProcess(context)) {
                        bundle = DAServiceProvider.getInstance().call("get_service", null, null);
                    } else {
                        bundle = callProvider(context, Uri.parse(serviceUri), "get_service");
                    }
                    if (bundle != null) {
                        // Set before reading the parcelable so that the app's class loader is used
                        // to recreate DAServiceList.
                        bundle.setClassLoader(context.getClassLoader());
                        serviceList = (DAServiceList) bundle.getParcelable("get_service");
                        // Only the activity-manager binder is watched; the other binders in the
                        // list get no death link.
                        if (serviceList != null && serviceList.activityManager != null) {
                            try {
                                // exit when the service process dies
                                serviceList.activityManager.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                                    @Override
                                    public final void binderDied() {
                                        // Ending the process drops every cached binder, so a
                                        // restarted process fetches a fresh list through
                                        // connectService.
                                        System.exit(0);
                                    }
                                }, 0);
                            } catch (RemoteException e) {
                                // If linking fails, the list is still kept.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares this process's pid with the running process whose name matches the process declared
     * for DAServiceProvider in the manifest.
     */
    private static boolean isServiceProcess(Context context) {
        PackageInfo packageInfo = null;
        try {
            // GET_PROVIDERS fills packageInfo.providers. A missing package leaves packageInfo
            // null, which makes the method return false.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String serviceProcess = null;
        if (packageInfo != null && packageInfo.providers != null) {
            for (ProviderInfo providerInfo : packageInfo.providers) {
                if (DAServiceProvider.class.getName().equals(providerInfo.name)) {
                    serviceProcess = providerInfo.processName;
                    break;
                }
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        // With no matching provider, serviceProcess stays null. equals(null) is then false for
        // every entry, and the method returns false.
        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            if (procInfo.processName.equals(serviceProcess)) {
                // The first name match decides: the result is true only when that process is this
                // one.
                return android.os.Process.myPid() == procInfo.pid;
            }
        }
        return false;
    }

    private static Bundle callProvider(Context context, Uri uri, String method) {
        Bundle result = null;
        // ContentProviderClient.call exists from API 17; earlier versions call straight through
        // the ContentResolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentProviderClient client = null;
            try {
                client = ServiceLocator.acquireProviderClient(context, uri);
                if (client == null) {
                    // Up to five more attempts are made 100 ms apart, so there are at most six
                    // acquisitions and about 500 ms of sleeping.
                    for (int i = 0; i < 5 && client == null; ++i) {
                        SystemClock.sleep(100L);
                        client = ServiceLocator.acquireProviderClient(context, uri);
                    }
                }
                // If no client was acquired, this call throws. The catch below prints it, and the
                // method returns null.
                result = client.call(method, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    // Released in finally, so the client is let go on success and on failure
                    // alike.
                    client.release();
                }
            }
        } else {
            result = context.getContentResolver().call(uri, method, null, null);
        }
        return result;
    }

    private static ContentProviderClient acquireProviderClient(Context context, Uri uri) {
        ContentProviderClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An unstable client, available from API 16, keeps the caller alive if the provider's
            // process dies; older versions use a stable client.
            client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        } else {
            client = context.getContentResolver().acquireContentProviderClient(uri);
        }
        return client;
    }

    static IActivityManager2 getProcessService(Context context) {
        connectService(context);
        // Each getter connects first and then reads one field, and all getters share the same
        // cached list.
        return serviceList == null ? null : serviceList.activityManager;
    }

    static IPackageManager2 getPackageService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.packageManager;
    }

    static IAppLaunchInfo getAppPolicyService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.appLaunchInfo;
    }

    static IBadgeManager getResourceService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.badgeManager;
    }

    static IDownloadManager getEventService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.downloadManager;
    }

    static ILogManager getCallbackService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.logManager;
    }

    static INotificationManager2 getStatisticsService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.notificationManager;
    }

    static IOtherObserverManager getListenerService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.otherObserverManager;
    }

    static IInstallerObserver getObserverService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.installerObserver;
    }

    static IParserCache getParserService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.parserCacheManager;
    }

    static IAccountManager2 getConfigService(Context context) {
        connectService(context);
        return serviceList == null ? null : serviceList.accountManager;
    }
}
