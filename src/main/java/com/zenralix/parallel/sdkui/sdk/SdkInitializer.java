/*
 * Creates the process-wide package and permission clients and watches package broadcasts for one
 * fixed target package. init stores both clients in static fields that getDataManager and
 * getPermissionAuthHelper return, so init must run before those getters are used. It reports the
 * target at once if it is already installed, then registers a fresh receiver that reports later
 * installs. The instance state field and its setters have no link to this static setup.
 */
package com.zenralix.parallel.sdkui.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.PermissionClient;
import com.zenralix.parallel.VirtualPackageClient;

public final class SdkInitializer {

    private static VirtualPackageClient dataManager;
    private static PermissionClient permissionAuthHelper;
    private static PackageChangeReceiver receiver;
    /**
     * Per-instance value; setState and setStatus both assign it, and reset and clearState both set
     * it to 0.
     */
    private int state;

    /**
     * Each call replaces both clients and replaces the registered PackageChangeReceiver, so only
     * the callback from the latest call is notified.
     */
    public static void init(Context context, PackageInstallListener callBack) {
        if (callBack == null) {
            new RuntimeException("callBack can not be null!!!");
        }
        //初始化dataManager
        context = context.getApplicationContext();
        dataManager = new VirtualPackageClient(context);
        permissionAuthHelper = new PermissionClient(context);
        // Built only for what its constructor does; the instance is not kept.
        new AppConfigLoader(context);

        // The callback can run synchronously inside init, before the receiver below is registered.
        if (isTargetInstalled(context))
            callBack.onAppInstalled();

        // The old receiver is unregistered before it is replaced, so this class keeps at most one
        // registered and only the newest callback is notified.
        if (receiver != null)
            context.unregisterReceiver(receiver);
        receiver = new PackageChangeReceiver(callBack);
        IntentFilter filter = PackageChangeReceiver.createIntentFilter();
        context.registerReceiver(receiver, filter);
    }

    private static boolean isTargetInstalled(Context ctx) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // is the normal not-installed path.
            return ctx.getPackageManager().getPackageInfo("com.vapp.aide.intl", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static VirtualPackageClient getDataManager() {
        return dataManager;
    }

    public static PermissionClient getPermissionAuthHelper() {
        return permissionAuthHelper;
    }

    public final void setState(int status) {
        this.state = status;
    }

    public final void setStatus(int status) {
        state = status;
    }

    public final int getState() {
        return state;
    }

    public final void reset() {
        state = 0;
    }

    public final void clearState() {
        state = 0;
    }

    public static interface PackageInstallListener {

        void onAppInstalled();
    }

    static final class PackageChangeReceiver extends BroadcastReceiver {

        private PackageInstallListener listener;

        public PackageChangeReceiver(PackageInstallListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            // The filter requires the package scheme, so the data URI carries the package name as
            // its scheme-specific part.
            String packageName = uri.getSchemeSpecificPart();

            // Only an install of the target package reaches the listener; removals are matched but
            // trigger nothing.
            if (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED) &&
                    TextUtils.equals(packageName, "com.vapp.aide.intl")) {
                listener.onAppInstalled();
            } else if (TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)) {
                if (TextUtils.equals(packageName, "com.vapp.aide.intl")) {
                }
            }
        }

        public static IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            filter.addDataScheme("package");
            filter.setPriority(Integer.MAX_VALUE);
            return filter;
        }
    }

}
