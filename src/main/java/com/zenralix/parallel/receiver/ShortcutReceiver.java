/*
 * Handles two broadcasts that put shortcuts on the home screen. The first builds a folder shortcut
 * whose icon is a grid of several packages' icons. The second builds a single-app shortcut that
 * launches one package under a given uid. The folder path removes the old shortcut at once,
 * re-adds it later on the main looper, and then records the package list in preferences. The
 * single-app path picks its launch target through findLauncherComponent. On one specific home app,
 * that method scans existing alias class names and uses the shared static slot array to find a
 * free numbered alias.
 */
package com.zenralix.parallel.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.LaunchDelegateActivity;
import com.zenralix.parallel.ui.ShortcutActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.List;

public final class ShortcutReceiver extends BroadcastReceiver {
    /**
     * Marks which numbered AppShortcutLauncher aliases (indices 0 to 19) existing shortcuts
     * already use. findLauncherComponent clears it before each scan, so a result never depends on
     * an earlier call.
     */
    private static boolean[] slotOccupied = new boolean[20];

    static {
        resetSlots();
    }

    private static void resetSlots() {
        for (int i = 0; i < slotOccupied.length; ++i) {
            slotOccupied[i] = false;
        }
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Object[] logArgs = new Object[1];
        logArgs[0] = action;
        // The folder shortcut needs a non-empty EXTRA_PACKAGE_LIST and a grid icon that can be
        // built. If either is missing, nothing is removed, added or toasted.
        if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_CREATE_SHORTCUT_FOLDER")) {
            final List packageList = intent.getParcelableArrayListExtra("EXTRA_PACKAGE_LIST");
            final boolean showToast = intent.getBooleanExtra("EXTRA_TOAST_RESULT", false);
            if (packageList != null && packageList.size() > 0) {
                final Bitmap bitmap = ShortcutHelper.createIconGrid(context, packageList);
                if (bitmap != null) {
                    // Timing: the old shortcut is removed now, the new one is added after 1000 ms,
                    // and the check runs after 1500 ms. This means the check always runs after the
                    // add has been issued.
                    Handler handler = new Handler(Looper.getMainLooper());
                    final String shortcutName = ShortcutHelper.getAppName();
                    ShortcutHelper.removeShortcut(context, shortcutName, ShortcutActivity.class);
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            ShortcutHelper.addShortcutForClass(context, bitmap, shortcutName, ShortcutActivity.class);
                            // These preference writes happen inside the delayed runnable, so they
                            // are only stored once the add has actually been requested.
                            ConfigPreferences.getInstance().putString2("FIELD_SHORTCUT_INDEX_INFO", ShortcutHelper.joinPackageNames(packageList));
                            ConfigPreferences.getInstance().putBoolean2("has_create_shortcut", true);
                        }
                    }, 1000L);
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            // A toast appears only if the caller asked for one and a shortcut with
                            // that name is found by the time of the check. Otherwise the result is
                            // silent.
                            if (ShortcutHelper.hasShortcut(context, shortcutName) && showToast) {
                                Toast.makeText(context, R.string.folder_create_shortcut_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1500L);
                }
            }
        } else if (TextUtils.equals(action, "com.zenralix.parallel.ACTION_CREATE_APP_SHORTCUT")) {
            // The PackageInfo may arrive directly as a parcelable. If it is absent, it is looked
            // up by EXTRA_SINGLE_PACKAGE_NAME. If neither gives one, nothing happens.
            PackageInfo packgeInfo = intent.getParcelableExtra("EXTRA_SINGLE_PACKAGE");
            String packageName = intent.getStringExtra("EXTRA_SINGLE_PACKAGE_NAME");
            if (packgeInfo == null && !TextUtils.isEmpty(packageName)) {
                packgeInfo = ViewUtils.getPackageInfo(context, packageName);
            }

            // The uid defaults to -1 when the extra is absent and is passed on unchanged into the
            // shortcut's launch intent.
            int uid = intent.getIntExtra("EXTRA_LAUNCH_UID", -1);
            boolean showToast = intent.getBooleanExtra("EXTRA_TOAST_RESULT", false);
            if (packgeInfo != null) {
                String packageLabel = ShortcutHelper.getShortcutLabel(packgeInfo);
                Bitmap bitmap = ShortcutHelper.createAppIcon(context, packgeInfo);
                if (bitmap != null && packageLabel != null) {
                    // When tapped, the shortcut fires this intent. It carries
                    // ACTION_LAUNCH_PACKAGE, the uid and the package name, and targets either a
                    // free numbered alias or LaunchDelegateActivity.
                    Intent extraIntent = new Intent();
                    extraIntent.setAction("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE");
                    extraIntent.setComponent(findLauncherComponent(context));
                    extraIntent.putExtra("EXTRA_LAUNCH_UID", uid);
                    extraIntent.putExtra("EXTRA_LAUNCH_PACKAGE", packgeInfo.packageName);
                    ShortcutHelper.addShortcutWithExtra(context, bitmap, packageLabel, packgeInfo.packageName, extraIntent);
                    if (showToast) {
                        // The success toast is shown right after the shortcut request, unlike the
                        // folder path, which waits and looks the shortcut up first.
                        Toast.makeText(context, R.string.create_shortcut_success, Toast.LENGTH_SHORT).show();
                    }
                    CharSequence appLabel = ViewUtils.getAppLabel(packgeInfo);
                    String appName = appLabel != null ? appLabel.toString() : null;
                    // If the app label is null, null is passed as the name.
                    Analytics.logPackageLaunch(packgeInfo.packageName, appName, packgeInfo.versionName);
                }
            }
        }
    }

    /**
     * Returns the component the shortcut intent targets. For example, if aliases 0, 1 and 3 exist,
     * slots 0, 1 and 3 are marked and alias 2 is chosen. If all 20 are taken, slot stays -1. On
     * any other home app, LaunchDelegateActivity is used.
     */
    private static ComponentName findLauncherComponent(Context context) {
        String defaultLauncher = "cn.nubia.launcher";
        // On the Nubia launcher each shortcut gets its own AppShortcutLauncher alias; pick the first free one
        if (TextUtils.equals(defaultLauncher, ShortcutHelper.getHomePackageName(context.getPackageManager()))) {
            List<String> shortcutClasses = ShortcutHelper.getShortcutClassNames(context);
            // Clearing first lets aliases removed since the last call count as free again.
            resetSlots();

            int slot = -1;
            for (String className : shortcutClasses) {
                try {
                    // The alias prefix is stripped and the remainder is parsed as the index. Names
                    // with no numeric suffix throw and are skipped, and indices outside 0 to 19
                    // are ignored.
                    int index = Integer.parseInt(className.replace("com.zenralix.parallel.AppShortcutLauncher", ""));
                    if (index >= 0 && index < slotOccupied.length) {
                        slotOccupied[index] = true;
                    }
                } catch (NumberFormatException e) {
                    // just ignore
                }
            }

            // Takes the lowest free index, so gaps left by removed shortcuts are reused before
            // higher numbers.
            for (int index = 0; index < slotOccupied.length; ++index) {
                if (!slotOccupied[index]) {
                    slot = index;
                    break;
                }
            }

            Object[] params = new Object[1];
            params[0] = Integer.valueOf(slot);
            if (slot >= 0) {
                return new ComponentName(context, "com.zenralix.parallel.AppShortcutLauncher" + slot);
            }
        }
        return new ComponentName(context, LaunchDelegateActivity.class);
    }
}
