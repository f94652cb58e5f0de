/*
 * Shows the installed apps that can be enabled in the SDK and keeps that list in step with the
 * SDK's installed set. onCreate styles the screen for one of three AppHelper variants and, for the
 * list, builds either the flat PackageListAdapter or, for variant 111, the sectioned
 * PackageListAdapter2 over lists this activity owns. It then registers itself with SdkInitializer,
 * PackageInstallReceiver and, for variant 111, ClearIconCacheReceiver. refreshPackages is the
 * central rebuild, reached from those callbacks and from the permission result; it refills the
 * shared lists in place, so the adapters, holding the same references, see the new data before
 * notifyDataSetChanged. onResume and onPause pass the visibility state on to whichever adapter is
 * active.
 */
package com.zenralix.parallel.sdkui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PermissionClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.receiver.PackageInstallReceiver;
import com.zenralix.parallel.sdkui.sdk.ClearIconCacheReceiver;
import com.zenralix.parallel.sdkui.sdk.EmptyInfo;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        PackageInstallReceiver.PackageChangeListener, ClearIconCacheReceiver.ThemeChangeListener,
        SdkInitializer.PackageInstallListener {
    /**
     * Only one of appAdapter and headerAdapter is created, chosen by AppHelper.isVariant111();
     * every later use checks the same condition, so the other stays null.
     */
    private PackageListAdapter appAdapter;
    private PackageListAdapter2 headerAdapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Names of packages the SDK data manager reports as installed; shared by reference with the
     * adapter and refilled in place by refreshPackages.
     */
    private List<String> selectedPackages = new ArrayList<>();
    /**
     * Rows for the flat list, shared by reference with appAdapter; in variant 90 index 0 holds an
     * EmptyInfo placeholder.
     */
    private List<PackageInfo> packageInfos = new ArrayList<>();
    /**
     * Sectioned rows for headerAdapter, rebuilt from packageInfos by buildItemList.
     */
    private List<AppItem> items = new ArrayList<>();
    /**
     * Resolved while the activity is constructed, through the application singleton, so that
     * instance must already exist; only installed packages named here can be listed.
     */
    private List<String> whitelistPackages = new ArrayList<>(Arrays.asList(DAApp.getInstance().getResources().getStringArray(
            R.array.sdkui_whitelist_packages)));
    private List<String> excludedPackages = new ArrayList<>(Arrays.asList(
            "com.vapp.aide.intl.arm64"));

    /**
     * Initializes the UI and registers the SDK and receiver callbacks.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        /* Bind listener to the back button on Toolbar */
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);

        /*
         * The scenario of Variant Support
         */
        if (AppHelper.isVariant90()) {

            /* Use variant title pattern*/
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            TextView tvSubtitle = (TextView) findViewById(R.id.tv_subtitle);
            tvTitle.setVisibility(View.VISIBLE);
            // The 16dp size goes through pixels because setTextSize(float) takes its argument in
            // sp.
            float textSize = DisplayUtils.pxToSp(this, DisplayUtils.dpToPx(this, 16.0F));
            tvTitle.setTextSize(textSize);
            tvSubtitle.setVisibility(View.GONE);

            /* Custom Color property */
            AppHelper.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        }
        else if (AppHelper.isVariant111()) {

            /* Custom Color property */
            AppHelper.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
            AppHelper.setNavigationBarColor2(this, Color.parseColor("#FFFFFF"));
        } else {
            // Use default style
            TextView tvSubtitle = (TextView) findViewById(R.id.tv_subtitle);
            float textSize = DisplayUtils.pxToSp(this, DisplayUtils.dpToPx(this, 16.0F));
            tvSubtitle.setTextSize(textSize);
            tvSubtitle.setTextColor(getResources().getColor(R.color.text_color_secondary));
            tvSubtitle.setVisibility(View.VISIBLE);

        }

        /* RecyclerView and empty view */
        recyclerView = (RecyclerView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // The 10dp paddings inset each vertical divider from both sides of the list.
        DividerItemDecoration2 itemDecoration2 = new DividerItemDecoration2(ViewUtils.getDivider(this), (byte) 0);
        itemDecoration2.setPaddingStart(DisplayUtils.dpToPx(this, 10));
        itemDecoration2.setPaddingEnd(DisplayUtils.dpToPx(this, 10));
        recyclerView.addItemDecoration(itemDecoration2);
        /* Variant 111 uses the sectioned list, otherwise the default list */
        if (AppHelper.isVariant111()) { // multiple type view
            headerAdapter = new PackageListAdapter2(this, items, selectedPackages);
            recyclerView.setAdapter(headerAdapter);
            /* Custom Color property */
            recyclerView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            appAdapter = new PackageListAdapter(this, packageInfos, selectedPackages);
            recyclerView.setAdapter(appAdapter);
        }

        /* Initialize the SDK */
        SdkInitializer.init(getApplicationContext(), this);

        /*
         * Subscribe to package install events, and to icon cache events for variant 111
         */
        PackageInstallReceiver.addListener(this);
        // Only the sectioned list uses themed icons, so only variant 111 listens for icon cache
        // clears.
        if (AppHelper.isVariant111()) {
            ClearIconCacheReceiver.addListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until the SDK permission is granted. It refills selectedPackages from the SDK,
     * then packageInfos with device packages that pass the filters and are not already in the SDK,
     * then puts the SDK's own PackageInfos in front. With installed [A] and candidates [B, C] the
     * flat list becomes [A, B, C], or [EmptyInfo, A, B, C] in variant 90.
     */
    public final void refreshPackages() {
        if (SdkInitializer.getPermissionAuthHelper().isPermissionGranted()) {
            PackageManager pm = getPackageManager();
            List<PackageInfo> allPackages = pm.getInstalledPackages(0);
            List<PackageInfo> initedPackages = SdkInitializer.getDataManager().getInstalledPackages();
            selectedPackages.clear();
            if (initedPackages != null && initedPackages.size() > 0) {
                for (PackageInfo p : initedPackages) {
                    selectedPackages.add(p.packageName);
                }
            }
            packageInfos.clear();
            if (AppHelper.isVariant90()) {
                packageInfos.add(new EmptyInfo());
            }

            for (PackageInfo packageInfo : allPackages) {
                // A device package must have a non-null info, application info and name, must lack
                // FLAG_SYSTEM, must be whitelisted and not excluded; AppHelper.isSystemApp is then
                // checked as well before the already-installed filter.
                if (packageInfo != null && packageInfo.applicationInfo != null
                        && packageInfo.packageName != null
                        && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && whitelistPackages.contains(packageInfo.packageName)
                        && !excludedPackages.contains(packageInfo.packageName)) {
                    boolean flag = !AppHelper.isSystemApp(packageInfo.applicationInfo);
                    if (flag && !selectedPackages.contains(packageInfo.packageName)) {
                        packageInfos.add(packageInfo);
                    }
                }
            }
            if (initedPackages != null && initedPackages.size() != 0) {
                // In variant 90, index 0 is the placeholder added above, so the list is never
                // empty here and installed packages go in at index 1.
                if (AppHelper.isVariant90() && packageInfos.size() != 0) {
                    packageInfos.addAll(1, initedPackages);
                } else {
                    packageInfos.addAll(0, initedPackages);
                }
            }
            /* Update UI */
            if (AppHelper.isVariant111()) {
                // The sectioned rows are rebuilt from packageInfos before updateEmptyState and the
                // adapter refresh, so both see the same data.
                buildItemList(packageInfos);
                updateEmptyState();
                headerAdapter.notifyDataSetChanged();
            } else {
                updateEmptyState();
                appAdapter.notifyDataSetChanged();
            }
            /* Show a bottom dialog on the first launch */
            if (AppHelper.isVariant111()) {
                // The dialog is scheduled only while the stored count is 0; the count is bumped to
                // 1 first, so later refreshes skip this block.
                int current = ConfigPreferences.getInstance().getIntWithDefault("wentai_launch_count");
                if (current == 0) {
                    current++;
                    ConfigPreferences.getInstance().putInt2("wentai_launch_count", current);

                    // Runs 800 ms later on a Handler tied to the current thread's looper; the
                    // dialog spans the full width at the bottom, and touches outside it do not
                    // cancel it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_dialog_wentai, null);
                            final Dialog dialog = new Dialog(MainActivity.this);
                            TextView ok = (TextView) contentView.findViewById(R.id.btn_got_it);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            Window window = dialog.getWindow();
                            window.setGravity(Gravity.BOTTOM);
                            window.setContentView(contentView);
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(params);

                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }, 800);
                }
            }
        }
    }

    /**
     * Rewrites items as up to two sections: packages in the top_app_list resource after a marker
     * item made with markInstalled, then all others after a marker made with markChecked. A marker
     * is added only when its section has at least one package, and the order of infoList is kept,
     * e.g. [A(top), B, C] gives [marker, A, marker, B, C]. Icons come from
     * AppHelper.getThemedIcon.
     */
    private void buildItemList(List<PackageInfo> infoList) {
        if (infoList == null && infoList.size() == 0) {
            return;
        }
        AppItem item;
        boolean hasHeader = false;
        List<String> topPackagesArray = Arrays.asList(getResources().getStringArray(R.array.top_app_list));
        for (PackageInfo info : infoList) {
            if (topPackagesArray.contains(info.packageName)) {
                hasHeader = true;
                break;
            }
        }
        if (items != null) {
            items.clear();
        }
        if (hasHeader) {
            item = new AppItem();
            item.markInstalled();
            items.add(item);
        }
        for (PackageInfo info : infoList) {
            if (topPackagesArray.contains(info.packageName)) {
                item = new AppItem();
                item.setPackageInfo(info);
                item.setIcon(AppHelper.getThemedIcon(this, info.packageName));
                items.add(item);
            }
        }

        hasHeader = false;
        for (PackageInfo info : infoList) {
            if (!topPackagesArray.contains(info.packageName)) {
                hasHeader = true;
                break;
            }
        }
        if (hasHeader) {
            item = new AppItem();
            item.markChecked();
            items.add(item);
        }
        for (PackageInfo info : infoList) {
            if (!topPackagesArray.contains(info.packageName)) {
                item = new AppItem();
                item.setPackageInfo(info);
                item.setIcon(AppHelper.getThemedIcon(this, info.packageName));
                items.add(item);
            }
        }
    }

    /**
     * In variant 90 the first row is the EmptyInfo placeholder, so the list counts as empty at
     * size 1 or less; other variants count size 0 as empty. For variant 111 the check uses
     * packageInfos, not the sectioned items.
     */
    private void updateEmptyState() {
        if (AppHelper.isVariant90()) {

            if (packageInfos.size() > 1) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (packageInfos.size() <= 1) {
                emptyView.setText(getString(R.string.txt_1_add_apps));
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (packageInfos.size() != 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (packageInfos.size() == 0) {
                emptyView.setText(getString(R.string.txt_1_add_apps));
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Asks for the permission on every resume where it is missing; PermissionAuthReceiver calls
     * refreshPackages on RESULT_OK. The active adapter then reloads its saved state and rebinds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!SdkInitializer.getPermissionAuthHelper().isPermissionGranted()) {
            PermissionClient.requestPermission(this, new PermissionAuthReceiver());
        }
        if (AppHelper.isVariant111()) {
            headerAdapter.commitSelection(false);
            headerAdapter.notifyDataSetChanged();
        } else {
            appAdapter.setPaused(false);
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The active adapter saves its state here; for the flat adapter this is also when pending
     * packages are installed into the SDK.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppHelper.isVariant111()) {
            headerAdapter.commitSelection(true);
        } else {
            appAdapter.setPaused(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAppInstalled() {
        refreshPackages();
    }

    /**
     * Only variant 111 reacts, and a null or empty package name is ignored.
     */
    @Override
    public void onPackageChanged(String packageName) {
        if (AppHelper.isVariant111()) {
            if (!TextUtils.isEmpty(packageName)) {
                refreshPackages();
            }
        }
    }

    /**
     * Themed icons are out of date after a theme change, so the caches are cleared and items is
     * rebuilt from the current packageInfos without querying packages again.
     */
    @Override
    public void onThemeChanged() {
        if (AppHelper.isVariant111()) {
            AppHelper.clearIconCaches();
            buildItemList(packageInfos);
            updateEmptyState();
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Its Handler is created on the thread that builds the receiver, the main thread when built
     * from onResume; the outer activity is refreshed only on RESULT_OK.
     */
    class PermissionAuthReceiver extends ResultReceiver {
        private MainActivity activity;

        public PermissionAuthReceiver() {
            super(new Handler());
            activity = MainActivity.this;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                activity.refreshPackages();
            }
        }
    }
}
