package com.zenralix.parallel.model;

import android.content.pm.PackageInfo;

import com.zenralix.parallel.utility.Pair2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the home screen starts from: every app of the space by package name (with whether it is
 * still installed on the device), and the grid's entries in order.
 */
public class InitModel {
    private final Map<String, Pair2<PackageInfo, Boolean>> allPackages;
    private final List<PackageData> packageDataList;

    public InitModel(Map<String, Pair2<PackageInfo, Boolean>> allPackages, List<PackageData> packageDataList) {
        this.allPackages = allPackages;
        this.packageDataList = packageDataList;
    }

    public Map<String, Pair2<PackageInfo, Boolean>> getAllPackages() {
        return this.allPackages;
    }

    /** A fresh copy each call: Home's merge removes entries from it, and a loader hands the same model again. */
    public List<PackageData> getPackageDataList() {
        return new ArrayList<>(this.packageDataList);
    }
}
