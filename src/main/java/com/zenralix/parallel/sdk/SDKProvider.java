/*
 * Exposes a command interface through ContentProvider.call. The method string selects an action,
 * arg carries a package name or small parameter, and results come back in a Bundle. The caller is
 * identified by package, and when variant1 is set only the settings package gets an answer.
 * Commands delegate to AdManager.policy, ServiceLocator singletons, ProcessClient,
 * ConfigPreferences and ShortcutHelper. Installs are handed to AppInstallService as a started
 * service. The query, insert, update, delete and getType paths do no work.
 */
package com.zenralix.parallel.sdk;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zenralix.mdremote.common.DAProcessRecord;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.PermissionManager;
import com.zenralix.parallel.PluginPackageManager;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.ShareManager;
import com.zenralix.parallel.StatisticsClient;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.sdkui.PackageListAdapter;
import com.zenralix.parallel.sdkui.PackageListAdapter2;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class SDKProvider extends ContentProvider {

    private static final Uri CONTENT_URI = Uri.parse("content://com.vapp.aide.intl.sdk");
    /**
     * Holds two parallel lists, package names in first and their labels in second, matched by
     * index. delete_package refills and rewrites them inside synchronized(this) so concurrent
     * binder calls don't interleave on it.
     */
    private Pair2<ArrayList<String>, ArrayList<String>> listPair = new Pair2<>(new ArrayList<>(), new ArrayList<>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = null;

        Bundle returnStatus = new Bundle();
        String caller = null;
        // getCallingPackage exists from API 19. Below that, the name for the calling uid is used
        // instead, which for a shared uid is the shared-user name rather than a package.
        if (Build.VERSION.SDK_INT >= 19) {
            caller = getCallingPackage();
        } else {
            int callerPid = Binder.getCallingUid();
            PackageManager packageManager = getContext().getPackageManager();
            caller = packageManager.getNameForUid(callerPid);
        }
        Object[] logArgs = new Object[1];
        logArgs[0] = caller;
        // This is the access gate. With variant1, only "com.android.settings" is served, and every
        // other caller gets null, meaning nothing ran. Without variant1, every caller passes.
        if (!AppHelper.isVariant1() || TextUtils.equals("com.android.settings", caller)) {
            Context context = getContext();
            switch (method) {
                case "get_installed_virtual_packages":
                    ArrayList<? extends Parcelable> installedVirtualList = AdManager.policy.getInstalledVirtualPackages();
                    returnStatus.putParcelableArrayList("extra_packages", installedVirtualList);
                    break;
                // An empty arg is ignored. With variant1, the package must also be allowed by
                // policy. The install runs asynchronously in the service, and this call returns an
                // empty Bundle at once.
                case "install_virtual_packages":
                    if (!TextUtils.isEmpty(arg) && (!AppHelper.isVariant1() || AdManager.policy.isPackageAllowed(arg))) {
                        Intent intent = new Intent("action_preform_install");
                        intent.setClass(context, AppInstallService.class);
                        intent.putExtra("extra_install_type", method);
                        intent.putExtra("extra_argument", arg);
                        context.startService(intent);
                        // Variants 94, 4 and 1 stop after starting the service. Any other variant
                        // also adds a home-screen shortcut built from the host's PackageInfo for
                        // arg.
                        if (AppHelper.isVariant94() || AppHelper.isVariant4() || AppHelper.isVariant1()) {
                            break;
                        } else {
                            Context context2 = getContext();
                            String pkg = arg;
                            boolean isInstallPackages = TextUtils.equals("install_virtual_packages", method);
                            if (isInstallPackages) {
                                PackageInfo packageInfo = ViewUtils.getPackageInfo(context2.getApplicationContext(), pkg);
                                ViewUtils.addPackageShortcut(context2, packageInfo);
                            }
                        }
                    }
                    break;
                case "get_installed_plugin_packages":
                    PluginPackageManager pluginPackageManager = ServiceLocator.getInstance(PluginPackageManager.class);
                    Collection pkgList = pluginPackageManager.getInstalledPackages();
                    ArrayList list = new ArrayList<>();
                    list.addAll(pkgList);
                    returnStatus.putParcelableArrayList("extra_packages", list);
                    break;
                // This case mirrors the virtual install. However, the check below compares method
                // with "install_virtual_packages", so here it is false and no shortcut is added in
                // any variant.
                case "install_plugin_packages":
                    if (!TextUtils.isEmpty(arg) && (!AppHelper.isVariant1() || AdManager.policy.isPackageAllowed(arg))) {
                        Intent intent = new Intent("action_preform_install");
                        intent.setClass(context, AppInstallService.class);
                        intent.putExtra("extra_install_type", method);
                        intent.putExtra("extra_argument", arg);
                        context.startService(intent);
                        if (AppHelper.isVariant94() || AppHelper.isVariant4() || AppHelper.isVariant1()) {
                            break;
                        } else {
                            Context context3 = getContext();
                            String pkg = arg;
                            boolean isInstallPackages = TextUtils.equals("install_virtual_packages", method);
                            if (isInstallPackages) {
                                PackageInfo packageInfo = ViewUtils.getPackageInfo(context3.getApplicationContext(), pkg);
                                ViewUtils.addPackageShortcut(context3, packageInfo);
                            }
                        }
                    }
                    break;
                // After deletion, variants other than 91 and 1 also remove the package's shortcut.
                // If the package is in the saved label list, its stored label is used and the
                // entry is dropped. Otherwise the host's PackageInfo is used. If the host doesn't
                // know the package, only a stack trace is printed.
                case "delete_package":
                    if (!AppHelper.isVariant1() || AdManager.policy.isPackageAllowed(arg)) {
                        AdManager.policy.deletePackage(getContext(), arg);
                        if (AppHelper.isVariant91() || AppHelper.isVariant1()) {
                            break;
                        } else {
                            synchronized (this) {
                            try {
                                listPair.first.clear();
                                listPair.second.clear();
                                if (AppHelper.isVariant111()) {
                                    PackageListAdapter2.loadLabels(listPair);
                                } else {
                                    PackageListAdapter.loadPackageLabels(listPair);
                                }
                                // Example: with first=[a,b], second=[A,B] and arg=b, index 1 is
                                // found and label B is taken. The shortcut "B" for b is removed,
                                // and [a],[A] is saved. Removing from both lists keeps the index
                                // pairing intact.
                                if (listPair.first.contains(arg)) {
                                    int originIndex = listPair.first.indexOf(arg);
                                    String originLabel = listPair.second.get(originIndex);
                                    listPair.second.remove(originIndex);
                                    listPair.first.remove(arg);
                                    ShortcutHelper.removeShortcutForPackage(getContext(), originLabel, arg);
                                    if (AppHelper.isVariant111()) {
                                        PackageListAdapter2.saveLabels(listPair);
                                    } else {
                                        PackageListAdapter.savePackageLabels(listPair);
                                    }
                                } else {
                                    PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(arg, 0);
                                    ShortcutHelper.removeAppShortcut(getContext(), packageInfo);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                break;
                            }
                            }
                        }
                    }
                    break;
                // With variant1, the package must be installed and allowed. If runtime permission
                // is missing, the permission activity is opened with a receiver that launches the
                // package afterwards. Otherwise the package launches directly. Other variants
                // launch with no checks.
                case "launch_package":
                    if (AppHelper.isVariant1()) {
                        if (AdManager.policy.isPackageInstalled(arg)) {
                            if (AdManager.policy.isPackageAllowed(arg)) {
                                PermissionManager permissionManager = ServiceLocator.getInstance(PermissionManager.class);
                                if (!permissionManager.isPermissionGranted()) {
                                    Context context4 = getContext();
                                    String pkg = arg;
                                    ResultReceiver ret = new PermissionAuthReceiver(permissionManager, pkg);
                                    Intent intent = new Intent();
                                    intent.setClassName("com.vapp.aide.intl", "com.zenralix.parallel.ui.permission.PermissionRequestActivity");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Round-trip through a Parcel so the activity only receives a plain ResultReceiver
                                    Parcel parcel = Parcel.obtain();
                                    ret.writeToParcel(parcel, 0);
                                    parcel.setDataPosition(0);
                                    // The copy read back forwards send() calls through a binder,
                                    // so results come back to
                                    // PermissionAuthReceiver.onReceiveResult in this process.
                                    ResultReceiver prcver = ResultReceiver.CREATOR.createFromParcel(parcel);
                                    parcel.recycle();
                                    intent.putExtra("extra_receiver", prcver);
                                    context4.startActivity(intent);
                                } else {
                                    permissionManager.launchPackage(arg);
                                }
                            }
                        }
                    } else {
                        PermissionManager permissionManager = ServiceLocator.getInstance(PermissionManager.class);
                        permissionManager.launchPackage(arg);
                    }
                    break;
                case "check_runtime_permission":
                    PermissionManager permissionManager = ServiceLocator.getInstance(PermissionManager.class);

                    // When permission is granted, the permanent-deny set is cleared. With
                    // variant1, PackageClient.getVersion is also called once, guarded by the
                    // has_clone_gms_service flag set right after. The reply is a fresh Bundle with
                    // extra_auth_state.
                    boolean granted = permissionManager.isPermissionGranted();
                    if (granted) {
                        ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", null);
                        if (AppHelper.isVariant1() && !ConfigPreferences.getInstance().getBooleanWithDefault("has_clone_gms_service")) {
                            PackageClient.getInstance(DAApp.getInstance()).getVersion();
                            ConfigPreferences.getInstance().putBoolean2("has_clone_gms_service", true);
                        }
                    }
                    returnStatus = new Bundle(1);
                    returnStatus.putBoolean("extra_auth_state", granted);
                    break;
                // This reports the same permission state without clearing preferences or touching
                // PackageClient.
                case "check_runtime_permission_arm64":
                    PermissionManager permissionManagerArm64 = ServiceLocator.getInstance(PermissionManager.class);
                    boolean grantedArm64 = permissionManagerArm64.isPermissionGranted();
                    returnStatus = new Bundle(1);
                    returnStatus.putBoolean("extra_auth_state", grantedArm64);
                    break;
                case "get_clean_list":
                    ArrayList<? extends Parcelable> aList = AdManager.policy.getCleanList(getContext());
                    returnStatus.putParcelableArrayList("extra_packages", aList);
                    break;
                case "get_white_list":
                    Set<String> whiteList = ConfigPreferences.getInstance().getStringSetWithDefault("clean_parallel_space_white_list");
                    returnStatus.putStringArrayList("extra_white_list", new ArrayList<>(whiteList));
                    break;
                case "set_white_list":
                    // A null or empty arg stores null for the whitelist. Otherwise arg is split on
                    // commas, so "a,b" becomes {a,b}, "a,b," also becomes {a,b} because split
                    // drops trailing empties, and duplicates collapse in the set.
                    if (TextUtils.isEmpty(arg)) {
                        ConfigPreferences.getInstance().putStringSet2("clean_parallel_space_white_list", null);
                    } else {
                        Set<String> disNet = new HashSet<>();
                        if (arg.contains(",")) {
                            disNet.addAll(Arrays.asList(arg.split(",")));
                        } else {
                            disNet.add(arg);
                        }
                        ConfigPreferences.getInstance().putStringSet2("clean_parallel_space_white_list", disNet);
                    }
                    break;
                case "get_share_entry_list":
                    // extras must be present for this case. A null entry list from ShareManager is
                    // returned as an empty list.
                    Intent intent = extras.getParcelable("extra_key_intent");
                    ShareManager shareManager = ServiceLocator.getInstance(ShareManager.class);
                    ArrayList entryList = new ArrayList<>();
                    if (shareManager.getShareEntries(intent) != null) {
                        entryList.addAll(shareManager.getShareEntries(intent));
                    }
                    returnStatus.putParcelableArrayList("extra_entry_list", entryList);
                    break;
                case "share_to_app":
                    Intent intent1 = extras.getParcelable("extra_key_intent");
                    ResolveInfo resolveInfo = extras.getParcelable("extra_key_resolve_info");
                    ServiceLocator.getInstance(ShareManager.class).shareToApp(resolveInfo, intent1);
                    break;
                case "is_speed_mode_opened":
                    final ProcessClient client = ProcessClient.getInstance(DAApp.getInstance());
                    // Speed mode counts as opened when the process client is not running. The
                    // toggle below follows the same rule: opening disables a running client, and
                    // closing enables a stopped one. A missing extra reads as false and takes the
                    // closing path.
                    returnStatus.putBoolean("extra_speed_mode_opened", !client.isRunning());
                    break;
                case "speed_mode_toggle":
                    boolean toOpen = extras.getBoolean("extra_speed_mode_to_open");
                    final ProcessClient processClient = ProcessClient.getInstance(DAApp.getInstance());
                    if (toOpen) {
                        if (processClient.isRunning()) {
                            processClient.setEnabled(false);
                        }
                    } else {
                        if (!processClient.isRunning()) {
                            processClient.setEnabled(true);
                        }
                    }
                    break;

                case "set_notification_state":
                    // arg must have the form "pkg:state". For example, "com.x:1" gives pkg "com.x"
                    // and state 1. Without a colon or with a non-numeric state, the indexing or
                    // parse throws.
                    String[] params = arg.split(":");
                    String pkg = params[0];
                    int state = Integer.valueOf(params[1]);
                    StatisticsClient.getInstance(getContext()).setCounter(DAApp.getInstance().getMdServerFlag(), pkg, state);
                    break;
                case "get_notification_state":
                    // Only the exact string "yes" turns on ignoreWhiteList. Null or any other
                    // value leaves the whitelist applied.
                    boolean ignoreWhiteList = TextUtils.equals(arg, "yes");
                    returnStatus.putStringArrayList("extra_notification_state", AdManager.policy.getNotificationStates(getContext(), ignoreWhiteList));
                    break;
                case "start_mdserver":
                    // Only the preference flag is written here. Nothing is started or stopped by
                    // this call itself.
                    ConfigPreferences.getInstance().putBoolean2("is_open_mdserver", true);
                    break;
                case "stop_mdserver":
                    ConfigPreferences.getInstance().putBoolean2("is_open_mdserver", false);
                    break;
                case "get_mdserver_status":
                    boolean isOpen = ConfigPreferences.getInstance().getBooleanWithDefault("is_open_mdserver");
                    returnStatus.putBoolean("extra_mdserver_status", isOpen);
                    break;
                case "get_packagename_by_pid":
                    // arg must be a decimal pid. For a pid with no process record, the extra is
                    // stored as null.
                    int pid = Integer.valueOf(arg);
                    DAProcessRecord processRecord = ProcessClient.getInstance(DAApp.getInstance()).getProcessRecord(pid);
                    String clone_package = processRecord != null ? processRecord.getInitPackage() : null;
                    returnStatus.putString("extra_packagename", clone_package);
                    break;
                case "get_process_name_by_pid":
                    int clone_pid = Integer.valueOf(arg);
                    DAProcessRecord process = ProcessClient.getInstance(DAApp.getInstance()).getProcessRecord(clone_pid);
                    String clone_process = process != null ? process.getProcessName() : null;
                    returnStatus.putString("extra_process_name", clone_process);
                    break;

                default:
                    break;
            }
            // Once past the gate, every method name gets a Bundle, which stays empty for unknown
            // names and for commands with no reply.
            result = returnStatus;
        }
        return result;
    }

    /**
     * Data is exchanged only through call. This and the other CRUD methods return null or 0 and
     * touch nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Its callback is posted to the main looper. It launches the package only for RESULT_OK, and
     * any other result code is ignored.
     */
    class PermissionAuthReceiver extends ResultReceiver {

        private PermissionManager permissionManager;
        private String packageName;

        public PermissionAuthReceiver(PermissionManager permissionManager, String packageName) {
            super(new Handler(Looper.getMainLooper()));
            this.permissionManager = permissionManager;
            this.packageName = packageName;
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                if (permissionManager != null) {
                    permissionManager.launchPackage(packageName);
                }
            }
        }
    }

}
