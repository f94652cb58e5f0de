/*
 * Shows installed, non-system packages named in a bundled package-name array, but only once the
 * SDK's permission client reports access granted. onCreate sets up the SDK, the toolbar and an
 * adapter that starts with an empty list. onResume either asks for permission or builds the
 * filtered list and hands it to the adapter. onPause asks the adapter to commit pending packages.
 * SdkInitializer.init runs in onCreate, before onResume reads the permission client it creates.
 */
package com.zenralix.parallel.sdkui.greenorange;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageListAdapter;
import com.zenralix.parallel.PermissionClient;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.sdkui.DividerItemDecoration2;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SdkInitializer.PackageInstallListener {

    private PackageListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Handed to the adapter once at creation; later results reach the adapter through
     * replacePackages, not through this list.
     */
    private List<PackageInfo> installedApps= new ArrayList<>();
    /**
     * Filled from the concat_sdk_internal_packages array; a package must be in it to be listed.
     */
    private List<String> targetPackages;
    /**
     * Checked after targetPackages, so a package in both lists is still dropped.
     */
    private List<String> excludedPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero resource ids turn off the enter transition animation.
        overridePendingTransition(0,0);
        setContentView(R.layout.activity_main);
        // Registers this activity as the install listener; onAppInstalled does nothing here, so
        // installs do not refresh this list.
        SdkInitializer.init(DAApp.getInstance(), this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.show();
            // With the home icon hidden, the up arrow is the only navigation control, and the
            // toolbar listener below handles its click.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String[] internalPackages = DAApp.getInstance().getResources().getStringArray(R.array.concat_sdk_internal_packages);
        targetPackages = new ArrayList<>(Arrays.asList(internalPackages));
        excludedPackages = new ArrayList<>(Arrays.asList("com.vapp.aide.intl.arm64"));

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration2 itemDecoration2 = new DividerItemDecoration2(ViewUtils.getDivider(this), (byte) 0);
        itemDecoration2.setPaddingStart(DisplayUtils.dpToPx(this,10));
        itemDecoration2.setPaddingEnd(DisplayUtils.dpToPx(this,10));
        recyclerView.addItemDecoration(itemDecoration2);

        adapter = new PackageListAdapter(this, installedApps);
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) findViewById(R.id.empty);
        // Hidden at start, and nothing in this class makes it visible, so an empty result shows a
        // blank list.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back) {
            finish();
        }

    }

    /**
     * new Handler() binds to the looper of the creating thread, which is the main thread in
     * onResume. onReceiveResult is empty, so the list is rebuilt by the next onResume rather than
     * by this result.
     */
    class PermissionAuthReceiver extends ResultReceiver {

        public PermissionAuthReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
        }
    }

    @Override
    public final void onAppInstalled() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from a permission screen repeats the check and
        // builds the list once access is granted.
        if (!SdkInitializer.getPermissionAuthHelper().isPermissionGranted() ) {
            PermissionClient.requestPermission(this, new PermissionAuthReceiver());
        } else {//权限已经开启，显示appList
            List<PackageInfo> systemPackageInfos = getPackageManager().getInstalledPackages(0);
            List<PackageInfo> filterPkgList = new ArrayList<>();
            for (PackageInfo pkgInfo : systemPackageInfos) {

                // Entries without a package name or application info are skipped before any field
                // access below.
                if (pkgInfo == null || pkgInfo.applicationInfo == null || pkgInfo.packageName == null) {
                    continue;
                }
                // The FLAG_SYSTEM test drops preinstalled apps; AppHelper.isSystemApp below
                // applies its own second test.
                if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                final boolean isTarget = targetPackages.contains(pkgInfo.packageName);
                final boolean isExcluded = excludedPackages.contains(pkgInfo.packageName);
                // Example: a package in both targetPackages and excludedPackages is skipped, and
                // so is a package in neither.
                if (!isTarget || isExcluded) {
                    continue;
                }

                if (!AppHelper.isSystemApp(pkgInfo.applicationInfo)) {
                    filterPkgList.add(pkgInfo);
                }
            }
            // A new list is built on every resume where access is granted and replaces what the
            // adapter held.
            adapter.replacePackages(filterPkgList);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.commitPendingPackages();
    }

}
