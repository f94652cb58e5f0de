package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.install.AppInstallProvider;
import com.zenralix.parallel.model.AppInstallInfo;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.model.InitModel;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.ui.install.UriContentLoader;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the home screen: the apps cloned into the space for this user, each with its install
 * record, then the installs still under way, then the browser entry.
 */
public class InitModelLoader extends UriContentLoader<InitModel> {

    /**
     * Reloads when the install table changes, as an install starts and finishes.
     */
    public InitModelLoader(Context context) {
        super(context, AppInstallProvider.InstallColumns.CONTENT_URI);
    }

    /**
     * force loads again at once; otherwise as soon as the loader is started.
     */
    public void reload(boolean force) {
        if (force) {
            forceLoad();
        } else {
            onContentChanged();
        }
    }

    @Override
    public InitModel loadInBackground() {
        Context context = getContext();
        Map<String, Pair2<PackageInfo, Boolean>> allPackages = new HashMap<>();
        List<PackageData> dataList = new ArrayList<>();
        Map<String, AppInstallInfo> installs = new LinkedHashMap<>();
        List<AppInstallInfo> pending = AppInstallManager.getInstance().getPendingInstalls();
        if (pending != null) {
            for (AppInstallInfo info : pending) {
                installs.put(info.getPackageName(), info);
            }
        }
        List<PackageInfo> cloned = PackageClient.getInstance(context).getInstalledPackageInfos(DAApp.getInstance().getMdServerFlag());
        // Those are the space's plugins; a clone of an app on the device has the device's package info.
        String[] names = PackageClient.getInstance(context).getInstalledPackageNames(DAApp.getInstance().getMdServerFlag());
        for (int i = 0; cloned != null && names != null && i < names.length; i++) {
            PackageInfo info = ViewUtils.getPackageInfo(context, names[i]);
            if (info != null) {
                cloned.add(info);
            }
        }
        if (cloned != null) {
            for (PackageInfo info : cloned) {
                if (TextUtils.equals(info.packageName, context.getPackageName()) || allPackages.containsKey(info.packageName)) {
                    continue;
                }
                allPackages.put(info.packageName, new Pair2<>(info, ViewUtils.isPackageInstalled(context, info.packageName)));
                PackageData data = new PackageData(info);
                data.setAppInstallInfo(installs.remove(info.packageName));
                dataList.add(data);
            }
        }
        for (AppInstallInfo info : installs.values()) {
            PackageData data = new PackageData(info.getPackageName());
            data.setAppInstallInfo(info);
            dataList.add(data);
        }
        dataList.add(new PackageData(EmptyPackageInfo.BrowserPackageInfo.instance));
        return new InitModel(allPackages, dataList);
    }
}
