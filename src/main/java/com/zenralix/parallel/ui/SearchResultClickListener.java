/*
 * Handles a tap on a search result card by the result's type. Type 0 logs an ad click record built
 * from the fragment's page ids and the current keyword, then opens the forward activity; type 1
 * records an install of an app already on the device and closes the activity; type 2 only shows a
 * toast naming the plugin app. Other type values do nothing.
 */
package com.zenralix.parallel.ui;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdConfig;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.ui.install.GooglePlayForwardActivity;
import com.zenralix.parallel.ui.loader.SearchAppLoader;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

final class SearchResultClickListener implements View.OnClickListener {

    /**
     * Gives access to the fragment through SearchAdapter.fragment, for page ids, tid, activity and
     * strings.
     */
    private SearchFragment.SearchAdapter adapter = null;
    private SearchAppLoader.AppInfo appInfo;

    SearchResultClickListener(SearchFragment.SearchAdapter adapter, SearchAppLoader.AppInfo app) {
        this.adapter = adapter;
        this.appInfo = app;
    }

    @Override
    public void onClick(View v) {
        switch (appInfo.type) {
            case 0:
                // Event type "2" and column "-1" are fixed; pageId and tid come from the last
                // successful load, and keyword is the trimmed lowercase query stored by search().
                AdRecord record = new AdRecord.Builder()
                        .setFromPageId(String.valueOf(adapter.fragment.fromPageId))
                        .setPageId(String.valueOf(adapter.fragment.pageId))
                        .setRowId(appInfo.rowId)
                        .setEventType("2")
                        .setAppId(appInfo.appId)
                        .setColId("-1")
                        .setPkgName(appInfo.pkgName)
                        .setAppType(appInfo.appType)
                        .setPayout(appInfo.payout)
                        .setKeyword(SearchFragment.keyword)
                        .setTid(adapter.fragment.tid)
                        .setAdType(String.valueOf(AdConfig.adType))
                        .build();
                Analytics.logAdClick(appInfo.appName, "fromSearchPage", record);
                GooglePlayForwardActivity
                        .start(adapter.fragment.getActivity(), appInfo.appName, appInfo.iconUrl, appInfo.clickUrl, 0
                                , 3, record);
                // The host activity must be a CloneAndIncognitoInstallActivity, or this cast
                // throws ClassCastException.
                if (adapter.fragment.getActivity() != null) {
                    ((CloneAndIncognitoInstallActivity) adapter.fragment.getActivity())
                            .setPackageName(appInfo.pkgName);
                }
                break;
            case 1:
                PackageInfo packageInfo = ViewUtils.getPackageInfo(adapter.fragment.getActivity(), appInfo.pkgName);
                // If no package info comes back, the tap does nothing: no record and no finish.
                if (packageInfo != null) {
                    JSONObject logJson = Analytics.buildInstallLog(packageInfo, "fromSearchPage", "privacy_install");
                    AppInstallManager.getInstance()
                            .addInstallRecord(DAApp.getInstance().getMdServerFlag(),
                                    packageInfo.packageName, logJson);
                    ConfigPreferences.getInstance().putString2
                            ("last_added_package", packageInfo.packageName);
                    // Finishing closes the search screen after the install record and
                    // last_added_package are stored.
                    adapter.fragment.getActivity().finish();
                }
                break;
            case 2:
                Toast.makeText(adapter.fragment.getActivity(), adapter.fragment.getString(R.string.search_plugin_app, appInfo.appName), Toast.LENGTH_SHORT).show();
                Analytics.logEvent("event_search_apps_click_plugin_app", "privacy_install");
                break;
        }
    }
}
