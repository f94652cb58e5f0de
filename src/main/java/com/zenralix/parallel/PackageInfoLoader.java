/*
 * Background loader that resolves each given package name to its PackageInfo through
 * PackageManagerEx and returns a list in input order. A name that throws NameNotFoundException is
 * skipped after its stack trace is printed, and a null result is also skipped. The list can
 * therefore be shorter than the input. It is empty, never null, for a null or empty array.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.utility.AbstractResultLoader;

import java.util.ArrayList;
import java.util.List;

public class PackageInfoLoader extends AbstractResultLoader {
    private String[] packageNames;
    private PackageManagerEx packageManager;

    public PackageInfoLoader(Context context, String[] packageNames) {
        super(context);
        this.packageNames = packageNames;
        this.packageManager = new PackageManagerEx(context);
    }

    @Override
    public final Object loadInBackground() {
        return loadPackageInfos();
    }

    private List<PackageInfo> loadPackageInfos() {
        List<PackageInfo> packageInfoList = new ArrayList<PackageInfo>();
        if (this.packageNames != null && this.packageNames.length > 0) {
            for (String pkgName : this.packageNames) {
                try {
                    PackageInfo info = this.packageManager.getPackageInfo(pkgName, 0);
                    if (info != null) {
                        packageInfoList.add(info);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return packageInfoList;
    }
}
