/*
 * Lists packages for the SDK's dual-app feature. Packages the SDK's data manager already holds
 * come first, then installed non-system whitelisted apps it does not yet hold. If permissions are
 * missing, PermissionGuideView is shown instead of the list; its grant tap leads to the system
 * dialog or the settings page. onRequestPermissionsResult and onActivityResult fill the list once
 * everything is granted. SdkInitializer.init runs last in onCreate because it may call
 * onAppInstalled, and the refresh that triggers needs the views and adapter. onResume and onStop
 * switch the adapter's paused flag.
 */
package com.zenralix.parallel.sdkui.transsion;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.sdkui.DividerItemDecoration2;
import com.zenralix.parallel.sdkui.PackageListAdapter;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.PermissionUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SdkInitializer.PackageInstallListener, PermissionGuideView.PermissionGuideListener {

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Starts as the bundled array; onCreate replaces its contents when the system config file
     * lists at least one enabled app.
     */
    private List<String> dualAppWhitelist = new ArrayList<>(Arrays.asList(DAApp.getInstance().getResources().getStringArray(R.array.concat_sdk_internal_packages)));
    private PackageListAdapter adapter;
    private PermissionGuideView permissionGuide;
    /**
     * The same list object the adapter shows, so refreshAppList edits it in place and then
     * notifies the adapter.
     */
    private List<PackageInfo> visibleApps = new ArrayList<>();
    /**
     * These three names are dropped from both the SDK's list and the installed list.
     */
    private List<String> blockedPackages = new ArrayList<>(Arrays.asList(
            "com.android.vending", "com.google.android.play.games", "com.vapp.aide.intl.arm64"
    ));
    /**
     * Names of packages the SDK already holds. The list is shared with the adapter and refilled on
     * each refresh, so an installed copy of such a package is not listed a second time.
     */
    private List<String> hiddenPackages = new ArrayList<>();
    /**
     * True from the guide's grant tap until a permanent denial or a full grant. While it is set, onResume neither
     * shows the guide nor clears the stored deny set.
     */
    private boolean awaitingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_main_navigationbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        AppHelper.setStatusBarColor(this, getResources().getColor(R.color.color_transsion_main));

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        emptyText = (TextView) findViewById(R.id.empty);
        permissionGuide = (PermissionGuideView) findViewById(R.id.permission_guide);
        permissionGuide.setPermissionGuideListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration2 itemDecoration2 = new DividerItemDecoration2(ViewUtils.getDivider(this), (byte) 0);
        itemDecoration2.setPaddingStart(DisplayUtils.dpToPx(this,10));
        itemDecoration2.setPaddingEnd(DisplayUtils.dpToPx(this,10));
        recyclerView.addItemDecoration(itemDecoration2);
        adapter = new PackageListAdapter(this, visibleApps, hiddenPackages);
        recyclerView.setAdapter(adapter);

        final List<String> whiteList = loadDualAppConfig();
        // Only a non-empty parse replaces the default; null from a read error, or a file with no
        // enabled entries, keeps the bundled list.
        if (whiteList != null && whiteList.size() > 0) {
            dualAppWhitelist.clear();
            dualAppWhitelist.addAll(whiteList);
        }

        SdkInitializer.init(getApplicationContext(), this);
    }

    /**
     * Reads semicolon-separated name,flag pairs and keeps names whose flag is exactly "1".
     * Example: "a,1;b,0;c;d,1,x" gives [a], because b's flag is 0, c has one part and d has three.
     * Empty content or any exception returns null.
     */
    private static List<String> loadDualAppConfig() {
        try {
            String content = AdManager.AdPolicy.readFile("/system/lbe/dual_app_config.txt");
            if (!TextUtils.isEmpty(content)) {
                String[] appArray = content.split(";");
                if (appArray != null) {
                    List<String> whiteList = new ArrayList<>(5);
                    for (String app : appArray) {
                        if (!TextUtils.isEmpty(app)) {
                            String[] appInfo = app.split(",");
                            if (appInfo != null && appInfo.length == 2) {
                                if (TextUtils.equals(appInfo[1], "1")) {
                                    whiteList.add(appInfo[0]);
                                }
                            }
                        }
                    }
                    return whiteList;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void refreshAppList() {
        List<PackageInfo> allPkgs = getPackageManager().getInstalledPackages(0);
        // Entries from the SDK skip the whitelist and system checks; only blockedPackages filters
        // them.
        List<PackageInfo> validPkgs = SdkInitializer.getDataManager().getInstalledPackages();

        List<PackageInfo> final_validPkgs = new ArrayList<>();
        for (PackageInfo pkgInfo : validPkgs) {
            if (!blockedPackages.contains(pkgInfo.packageName)) {
                final_validPkgs.add(pkgInfo);
            }
        }
        // hiddenPackages is rebuilt before the installed-package loop so that loop can skip
        // packages the SDK already holds.
        collectPackageNames(final_validPkgs, hiddenPackages);

        // Cleared only after both sources are fetched, so each call rebuilds the shown list from
        // scratch.
        visibleApps.clear();

        for (PackageInfo pkgInfo : allPkgs) {
            if (pkgInfo == null || pkgInfo.applicationInfo == null || pkgInfo.packageName == null) {
                continue;
            }
            if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            final boolean isTarget = dualAppWhitelist.contains(pkgInfo.packageName);
            final boolean isBlockedApp = blockedPackages.contains(pkgInfo.packageName);
            if (!isTarget || isBlockedApp) {
                continue;
            }

            final boolean isSystem = AppHelper.isSystemApp(pkgInfo.applicationInfo);
            // Example: a whitelisted app that is installed and also held by the SDK appears once,
            // through final_validPkgs.
            if (!isSystem && !hiddenPackages.contains(pkgInfo.packageName)) {
                visibleApps.add(pkgInfo);
            }
        }

        if (final_validPkgs.size() != 0) {
            // Inserted at index 0 so packages held by the SDK come before installed ones before
            // sorting.
            visibleApps.addAll(0, final_validPkgs);
        }
        // The loading state and empty message are cleared on every non-empty result.
        if (visibleApps.size() > 0) {
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        if (visibleApps.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.list_empty_no_apk));
        }

        List<PackageInfo> sortedApps = visibleApps;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Collections.sort is stable. The five ranked names move to the front in rank order,
            // and every other package keeps the SDK-first order built above. Below KitKat that
            // built order is shown unchanged.
            Collections.sort(sortedApps, new PackageRankComparator());
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!awaitingPermission) {
            // While access is missing, the spinner is hidden and the guide lists what is denied;
            // the app list is not refreshed here.
            if (!SdkInitializer.getPermissionAuthHelper().isPermissionGranted()) {
                progressBar.setVisibility(View.GONE);
                permissionGuide.setVisibility(View.VISIBLE);
                ArrayList<String> permissions = getDeniedPermissions();
                permissionGuide.setPermissions(permissions);
            } else {
                // Runs on every resume while access is granted and the activity is not waiting on
                // a request.
                ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", null);
            }
        }
        // Paired with setPaused(true) in onStop.
        adapter.setPaused(false);
        // Rebinds the visible rows after the paused flag changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        adapter.setPaused(true);
    }

    @Override
    public void onPermissionsRequested(List<String> perms) {
        // Set before leaving for the dialog or settings, so the onResume that follows does not
        // bring the guide back.
        awaitingPermission = true;
        permissionGuide.setVisibility(View.GONE);
        String[] permissions = new String[perms.size()];
        perms.toArray(permissions);
        if (AdManager.AdPolicy.shouldOpenSettings(this, permissions)) {
            // open app settings page
            openAppSettings();
            return;
        }

        // use system permission dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 1);
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // onActivityResult does not check request code 22; it reacts to any result the same way.
        startActivityForResult(intent, 22);
    }

    /**
     * Hands on PermissionUtils' result, which may be null, to setPermissions, which ignores a null
     * or empty list.
     */
    private static ArrayList<String> getDeniedPermissions() {
        ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(DAApp.getInstance());
        if (deniedPermissions == null) {
            deniedPermissions = null;
        }

        return deniedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches both requestPermissions calls in this class.
        if (requestCode == 1) {
            boolean isDenied = false;
            // One denied entry marks the whole request as denied. An empty grantResults array
            // leaves isDenied false and takes the granted branch, which refreshes the list.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                    break;
                }
            }

            // After AdPolicy handles a permanent denial the flag is cleared, so the next onResume
            // shows the guide again.
            if (isDenied && AdManager.AdPolicy.isPermanentlyDenied(this, permissions)) {
                AdManager.AdPolicy.handlePermanentlyDenied(this, permissions, grantResults);
                awaitingPermission = false;
                return;
            } else if (isDenied) {
                // Re-reads what is still denied and asks again through settings or a new dialog
                // while awaitingPermission stays set; if the re-read returns null, nothing further
                // happens.
                ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(getApplicationContext());
                if (deniedPermissions != null) {
                    String[] permissionsToRequest = new String[deniedPermissions.size()];
                    deniedPermissions.toArray(permissionsToRequest);
                    if (AdManager.AdPolicy.shouldOpenSettings(this, permissionsToRequest)) {
                        // open app settings page
                        openAppSettings();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permissionsToRequest, 1);
                    }
                    return;
                }
            } else {
                awaitingPermission = false;
                refreshAppList();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after returning from the settings screen. Besides onAppInstalled and a granted
        // permission dialog, this is the only place that fills the list.
        if (!SdkInitializer.getPermissionAuthHelper().isPermissionGranted()) {
            permissionGuide.setVisibility(View.VISIBLE);
            ArrayList<String> permissions = getDeniedPermissions();
            permissionGuide.setPermissions(permissions);
        } else {
            ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", null);
            refreshAppList();
        }
    }

    @Override
    public final void onAppInstalled() {
        refreshAppList();
    }

    /**
     * Replaces the contents of results with the package names in list order; an empty input leaves
     * results empty.
     */
    private static void collectPackageNames(List<PackageInfo> packages, List<String> results) {
        results.clear();
        if (packages.size() > 0) {
            for (PackageInfo pkgInfo : packages) {
                results.add(pkgInfo.packageName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Zero resource ids turn off the exit animation of the finished activity.
                overridePendingTransition(0, 0);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A raw Comparator, so compare casts both arguments and throws ClassCastException for anything
     * that is not a PackageInfo.
     */
    public static final class PackageRankComparator implements Comparator {
        /**
         * Five fixed package names with ranks 1 to 5; a lower rank sorts earlier.
         */
        private ArrayMap<String,Integer> rankMap = new ArrayMap<>(5);

        public PackageRankComparator() {
            rankMap.put("com.facebook.katana", 1);
            rankMap.put("com.imo.android.imoim", 2);
            rankMap.put("com.instagram.android", 3);
            rankMap.put("com.facebook.orca", 4);
            rankMap.put("com.whatsapp", 5);
        }

        @Override
        public final int compare(Object first, Object second) {
            PackageInfo p0 = (PackageInfo) first;
            PackageInfo p1 = (PackageInfo) second;

            Integer so = rankMap.get(p0.packageName);
            Integer to = rankMap.get(p1.packageName);

            // The ranks are autoboxed values 1 to 5, which Java caches, and each name has its own
            // rank. So == is true only when both packages are unranked or have the same name.
            // Example: rank 2 against an unranked package gives -1, so the ranked one goes first;
            // ranks 1 and 4 give -3.
            if (so == to) {
                return 0;
            } else if (so == null) {
                return 1;
            } else if (to == null) {
                return -1;
            } else {
                return so - to;
            }
        }
    }
}
