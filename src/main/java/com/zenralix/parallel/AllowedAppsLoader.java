/*
 * Background loader that reads the apps stored as allowed for a given package. It keeps only those
 * that also appear among the user packages the package client reports for the current server flag.
 * The result keeps the stored order and is an empty array when nothing matches.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.text.TextUtils;

import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AllowedAppsLoader extends AbstractResultLoader<String[]> {
    private String packageName;

    public AllowedAppsLoader(Context context, String packageName) {
        super(context);
        this.packageName = packageName;
    }

    @Override
    public final String[] loadInBackground() {
        // A null or empty package name returns null rather than an empty array, so callers must
        // handle both.
        if (TextUtils.isEmpty(this.packageName)) {
            return null;
        }
        String[] allowedApps = AppListStore.getInstance(getContext()).getAllowedApps(this.packageName);
        List<String> filterList = new ArrayList<String>();
        if (allowedApps != null && allowedApps.length > 0) {
            String[] userPackages = PackageClient.getInstance(getContext()).getUserPackages(DAApp.getInstance().getMdServerFlag());
            for (String pkgName: allowedApps) {
                if (ViewUtils.contains(userPackages, pkgName)) {
                    filterList.add(pkgName);
                }
            }
        }
        return filterList.toArray(new String[filterList.size()]);
    }
}
