/*
 * Reacts to system package add and remove broadcasts. An added package is preloaded and reported
 * to the ad policy, and then every registered listener gets its name. A removal only notifies
 * listeners, and for one build variant it also asks a content provider to delete the package
 * unless the removal is part of a replacement. Listeners are kept in a static list that all
 * receiver instances share.
 */
package com.zenralix.parallel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.service.PhantomServiceLauncher;

import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {

    public interface PackageChangeListener {
        void onPackageChanged(String packageName);
    }

    /**
     * Created on the first addListener call; until then it is null and notification is skipped.
     */
    private static List<PackageChangeListener> listeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            PhantomServiceLauncher.preloadForPackage(context,packageName);
            notifyListeners(context, Intent.ACTION_PACKAGE_ADDED, packageName);
        }
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // EXTRA_REPLACING is true when the removal is part of an update, and then the provider
            // delete is skipped.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            notifyListeners(context, Intent.ACTION_PACKAGE_REMOVED, packageName);
            if(AppHelper.isVariant111() && !replacing) {
                // Any failure of the provider call is only printed, so the rest of the broadcast
                // handling still finishes.
                try {
                    context.getContentResolver().call(Uri.parse("content://com.vapp.aide.intl.sdk"),"delete_package",packageName,null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listeners get the package name but not the action, so they cannot tell an add from a remove.
     */
    private static void notifyListeners(Context context, String action, String packageName) {
        if(action.equals(Intent.ACTION_PACKAGE_ADDED) && !TextUtils.isEmpty(packageName)) {
            try {
                // The lookup throws if the package is no longer installed; that case only skips
                // the ad policy call.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if(packageInfo != null && packageInfo.applicationInfo != null) {
                    com.zenralix.parallel.AdManager.AdPolicy.onApplicationInstalled(packageInfo.applicationInfo);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if(listeners == null) return;
        for(PackageChangeListener listener : listeners) {
            if(listener != null) {
                listener.onPackageChanged(packageName);
            }
        }
    }

    public static void addListener(PackageChangeListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener that is already in the list by equals is not added a second time.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
