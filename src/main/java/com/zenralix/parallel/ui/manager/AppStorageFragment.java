/*
 * Shows storage use for one package, named by the app_package_name argument, and lets the user
 * clear its data or cache or start uninstalling it. onCreateView binds the views, sets up the
 * buttons and starts loader 0. That loader's StorageStatsLoader builds a size map on a background
 * thread, then StorageLoaderCallbacks writes the sizes, label, version and icon and ends the
 * loading state. Clearing goes through PackageClient and then pokes the same loader so the figures
 * refresh. Uninstall hands off to AppSizeLoadTask, which reads the fields kept package-private
 * here.
 */
package com.zenralix.parallel.ui.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ParallelIconView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppStorageFragment extends BaseFragment {
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private ParallelIconView iconView;
    private TextView labelView;
    private TextView versionView;
    private TextView totalSizeView;
    private TextView codeSizeView;
    private TextView dataSizeView;
    private TextView cacheSizeView;
    TextView clearDataButton;
    private TextView clearCacheButton;
    /**
     * Package-private because the uninstall listeners disable it after a removal.
     */
    TextView uninstallButton;
    /**
     * Set from the arguments in onCreateView. Every action and the loader read it, so it must be
     * set before any of them run.
     */
    String packageName = null;
    /**
     * Created in onCreateView and queried for package info both after each stats load and in
     * AppSizeLoadTask.
     */
    PackageManagerEx packageManagerWrapper;
    /**
     * One listener is shared by the clear-data, clear-cache and uninstall buttons, and it
     * dispatches on the view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.apk_clear_data:
                    Analytics.trackEvent("event_storage_manager_clear_data", packageName, labelView.getText().toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.clear_app_data_message));
                    builder.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            PackageClient.getInstance(AppStorageFragment.this.getActivity()).clearPackageData(
                                    DAApp.getInstance().getMdServerFlag(),
                                    AppStorageFragment.this.packageName);
                            // A cache clear follows, which also disables the cache button and
                            // reloads the stats. onLoadFinished re-enables the data button only if
                            // the data size is still above zero.
                            setButtonEnabled(clearDataButton, false);
                            clearCache();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                    break;
                case R.id.apk_clear_cache:
                    Analytics.trackEvent("event_storage_manager_clear_cache", packageName, labelView.getText().toString());
                    clearCache();
                    break;
                case R.id.apk_uninstall:
                    Analytics.trackEvent("event_storage_manager_delete_app", packageName, labelView.getText().toString());
                    // The same activity is passed as both contexts; the task checks that activity
                    // again when its result arrives.
                    AppSizeLoadTask task = new AppSizeLoadTask(AppStorageFragment.this, getActivity(), packageName, getActivity());
                    task.start();
                    break;
            }
        }
    };

    public static AppStorageFragment newInstance(final Bundle args) {
        AppStorageFragment fragment = new AppStorageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_storage, null, false);
        if (getArguments() != null) {
            packageName = getArguments().getString("app_package_name");
        }
        if (TextUtils.isEmpty(packageName)) {
            // With no package name, no views are bound and no loader starts, so the fragment has
            // no view.
            return null;
        }
        contentLayout = (LinearLayout) view.findViewById(R.id.apk_content_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.appinfo_progress);
        iconView = (ParallelIconView) view.findViewById(R.id.apk_icon);
        labelView = (TextView) view.findViewById(R.id.apk_label);
        versionView = (TextView) view.findViewById(R.id.apk_version);
        totalSizeView = (TextView) view.findViewById(R.id.apk_total_size);
        codeSizeView = (TextView) view.findViewById(R.id.apk_code_size);
        dataSizeView = (TextView) view.findViewById(R.id.apk_data_size);
        cacheSizeView = (TextView) view.findViewById(R.id.apk_cache_size);
        clearDataButton = (TextView) view.findViewById(R.id.apk_clear_data);
        clearCacheButton = (TextView) view.findViewById(R.id.apk_clear_cache);
        uninstallButton = (TextView) view.findViewById(R.id.apk_uninstall);
        clearDataButton.setOnClickListener(clickListener);
        clearCacheButton.setOnClickListener(clickListener);
        packageManagerWrapper = new PackageManagerEx(getActivity());

        // Packages in the core list cannot be uninstalled, so the button is greyed out and has no
        // listener.
        if (AppWhiteLists.isCoreApp(packageName)) {
            setButtonEnabled(uninstallButton, false);
            uninstallButton.setOnClickListener(null);
        } else {
            // This does not use setButtonEnabled, because an enabled uninstall button has red text
            // instead of the usual green.
            uninstallButton.setEnabled(true);
            uninstallButton.setTextColor(getResColor(R.color.brand_red));
            uninstallButton.setOnClickListener(clickListener);
        }
        // The progress bar shows and the content stays hidden until onLoadFinished calls
        // showLoading(false).
        showLoading(true);
        // clearCache later looks up loader id 0. If that loader already exists, the manager reuses
        // it and these callbacks receive its data.
        getLoaderManager().initLoader(0, null, new StorageLoaderCallbacks(getActivity()));
        return view;
    }

    final void clearCache() {
        PackageClient packageClient = PackageClient.getInstance(getActivity());
        DAApp daApp = DAApp.getInstance();
        packageClient.clearPackageCache(daApp.getMdServerFlag(), packageName);
        setButtonEnabled(clearCacheButton, false);
        // onContentChanged makes a started loader load again, or marks a stopped one as changed.
        // Either way onLoadFinished later refreshes the sizes and button states.
        getLoaderManager().getLoader(0).onContentChanged();
    }

    /**
     * Enabled buttons get normal dark green text and disabled ones get the white-disable colour.
     */
    final void setButtonEnabled(TextView textView, boolean isEnable) {
        textView.setEnabled(isEnable);
        textView.setTextColor(getResColor(isEnable ? R.color.normal_dark_green : R.color.white_disable));
    }

    final class StorageLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        public StorageLoaderCallbacks(Context context) {
            this.mContext = context;
        }

        private Context mContext;
        private AppStorageFragment mHost = AppStorageFragment.this;

        @Override
        public final Loader<Map<Integer, Long>> onCreateLoader(int id, final Bundle bundle) {
            return new StorageStatsLoader(mContext, mHost.packageName);
        }

        @Override
        public final void onLoadFinished(Loader loader, final Object data) {
            Map<Integer, Long> result = (Map<Integer, Long>) data;
            // Sizes are written only when the map has entries; otherwise the views keep their
            // current text.
            if (result != null && result.size() > 0) {
                codeSizeView.setText(Formatter.formatShortFileSize(mContext, result.get(1)));
                dataSizeView.setText(Formatter.formatShortFileSize(mContext, result.get(2)));
                cacheSizeView.setText(Formatter.formatShortFileSize(mContext, result.get(3)));
                totalSizeView.setText(Formatter.formatShortFileSize(mContext, result.get(0)));
            }

            PackageInfo packageInfo;
            try {
                // Label, version and icon are read here on the main thread after every load, not
                // in the background loader.
                packageInfo = packageManagerWrapper.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    versionView.setText(mContext.getString(R.string.apk_version, packageInfo.versionName));
                    labelView.setText(packageInfo.applicationInfo.loadLabel(packageManagerWrapper));
                    // When the package is this app itself, the bundled launcher icon is shown
                    // without a border instead of the loaded icon.
                    if (TextUtils.equals(mContext.getPackageName(), packageName)) {
                        iconView.setImageResourceWithoutBorder(R.drawable.ic_launcher);
                    } else {
                        iconView.setImageDrawable(ViewUtils.loadIcon(packageInfo));
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Each button is enabled only when its size is above zero; for example, a cache of 0
            // bytes after a clear leaves Clear cache disabled.
            setButtonEnabled(clearCacheButton,
                    (result != null && (result.get(3) > 0)) ? true : false);
            setButtonEnabled(clearDataButton,
                    (result != null && (result.get(2) > 0)) ? true : false);
            showLoading(false);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the content's space in the layout while the progress bar
     * shows.
     */
    private void showLoading(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Static, so it holds no reference to the fragment while loading; it gets only a context and a
     * package name.
     */
    final static class StorageStatsLoader extends AbstractResultLoader {
        private String packageName;
        private Context mContext;

        public StorageStatsLoader(Context context, String appPackageName) {
            super(context);
            mContext = context;
            packageName = appPackageName;
        }

        /**
         * Keys: 0 total size, 1 code size, 2 data size, 3 cache size, 4 whether the app is running (1 or 0).
         */
        @Override
        public final Object loadInBackground() {
            // Example in MB: code 10, data 5, external data 1, OBB 0, cache 2 and external cache 1
            // give a total of 19, data 6 and cache 3.
            Map<Integer, Long> stats = new HashMap<Integer, Long>();
            PackageClient packageClient = PackageClient.getInstance(getContext());
            DAApp daApp = DAApp.getInstance();
            PackageStats packageStats = packageClient.getPackageStats(
                    daApp.getMdServerFlag(), packageName);

            // The total and data sums are clamped at zero, while code and cache are stored as
            // reported.
            stats.put(0, Math.max(0L, packageStats.dataSize
                    + packageStats.externalDataSize + packageStats.cacheSize
                    + packageStats.externalCacheSize
                    + packageStats.codeSize + packageStats.externalObbSize));
            stats.put(1, packageStats.codeSize);
            stats.put(2, Math.max(0L, packageStats.dataSize + packageStats.externalDataSize
                    + packageStats.externalObbSize));
            stats.put(3, packageStats.cacheSize + packageStats.externalCacheSize);
            ProcessClient processClient = ProcessClient.getInstance(mContext);
            // All processes are fetched and searched for a matching package name, and the first
            // match ends the loop.
            List<DAProcessInfo> processInfoList = processClient.getProcessInfoList(
                    daApp.getMdServerFlag(), 0);
            if (processInfoList != null && processInfoList.size() > 0) {
                boolean isRunning = false;
                for (DAProcessInfo info : processInfoList) {
                    if (TextUtils.equals(packageName, info.getPackageName())) {
                        isRunning = true;
                        break;
                    }
                }
                stats.put(4, isRunning ? 1l : 0l);
            } else {
                // A null or empty process list counts as not running.
                stats.put(4, 0l);
            }
            return stats;
        }
    }
}
