package com.zenralix.parallel.model;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ui.loader.ReferredAppLoader;

/**
 * One app in the clone picker: the package, the offer it may stand for, whether the user ticked
 * it, and its score (how much it is used or promoted), by which the natural order puts the
 * highest first.
 */
public class AppDataModel implements Comparable<AppDataModel>, ReferredAppLoader.AppComparatorInter {
    public PackageData packageData;
    public Object detail;
    public int score;
    public int appType;
    public boolean isChecked;
    public boolean isOffer;
    public Offer offer;

    public AppDataModel(PackageData packageData, Object detail, int score) {
        this.packageData = packageData;
        this.detail = detail;
        this.score = score;
    }

    public String getPackageName() {
        return this.packageData.getPackageName();
    }

    public String getName() {
        return String.valueOf(this.packageData.getLabel(DAApp.getInstance().getPackageManager()));
    }

    @Override
    public int compareTo(AppDataModel other) {
        return other.score < this.score ? -1 : (other.score == this.score ? 0 : 1);
    }
}
