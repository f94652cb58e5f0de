/*
 * Wraps one app entry, identified either by a PackageInfo or by a bare package name. The entry
 * carries list UI flags, install progress (AppInstallInfo) and an optional Offer. The Creatable,
 * Deletable, Recommendable and Reorderable answers are derived from the runtime type of
 * packageInfo and the install status: EmptyPackageInfo entries are compared by identity and
 * refused for deletion, while the BrowserPackageInfo kind may still be created and reordered. Only
 * part of the state is parceled, in one order shared by writeToParcel and the Parcel constructor.
 */
package com.zenralix.parallel.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenralix.doubleagent.config.LBEUtils;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ui.tour.cling.ClingView;

public class PackageData implements Parcelable, Creatable, Deletable, Recommendable, Reorderable {
   public PackageInfo packageInfo;
   public AppTransitionData appTransitionData;
   /**
    * Not parceled, so it is null on an instance rebuilt from a parcel.
    */
   public ClingView clingView;

    public boolean isRotateAppear() {
        return rotateAppear;
    }

    public void setRotateAppear(boolean rotateAppear) {
        this.rotateAppear = rotateAppear;
    }

    /**
     * Like needAnimateProgress, platformAppPendingAdd and isFirstShow, this flag is left out of
     * the parcel and reverts to false after unparceling.
     */
    private boolean rotateAppear;
   /**
    * Starts as true for entries built by the public constructors. The Parcel constructor
    * overwrites it with the stored byte.
    */
   private boolean itemVisible = true;
   private boolean pendingDelete;
   private boolean pendingAppear;
   private boolean needAnimateProgress = false;
   private AppInstallInfo appInstallInfo;
   private String packageName;
   private boolean platformAppPendingAdd;
   private Offer offer;
   public boolean isFirstShow = false;

    public PackageData(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public PackageData(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Reads in the writeToParcel order: PackageInfo, AppTransitionData, three flag bytes where any
     * non-zero byte means true, package name, AppInstallInfo, Offer.
     */
    protected PackageData(Parcel in) {
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
        appTransitionData = in.readParcelable(AppTransitionData.class.getClassLoader());
        pendingDelete = in.readByte() != 0;
        pendingAppear = in.readByte() != 0;
        itemVisible = in.readByte() != 0;
        packageName = in.readString();
        appInstallInfo = in.readParcelable(AppInstallInfo.class.getClassLoader());
        offer = in.readParcelable(Offer.class.getClassLoader());
    }

    public static final Parcelable.Creator<PackageData> CREATOR = new Parcelable.Creator<PackageData>() {
        @Override
        public PackageData createFromParcel(Parcel in) {
            return new PackageData(in);
        }

        @Override
        public PackageData[] newArray(int size) {
            return new PackageData[size];
        }
    };

    /**
     * A PackageInfo, when present, wins over the packageName field. An entry built from a
     * PackageInfo has that field null, so it depends entirely on packageInfo.
     */
    public String getPackageName() {
        if (packageInfo != null) {
            return packageInfo.packageName;
        } else {
            return packageName;
        }
    }

    /**
     * Falls back from the application label to the install info label to the bare name. For
     * example, a PackageInfo with no applicationInfo and no install info returns null, because
     * packageName was never set.
     */
    public CharSequence getLabel(PackageManager packageManager) {
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            return packageInfo.applicationInfo.loadLabel(packageManager);
        } else if (appInstallInfo != null) {
            return appInstallInfo.getPackageLabel();
        } else {
            return packageName;
        }
    }

    public boolean isNeedAnimateProgress() {
        return needAnimateProgress;
    }

    public void setNeedAnimateProgress(boolean needAnimateProgress) {
        this.needAnimateProgress = needAnimateProgress;
    }

    public void setAppInstallInfo(AppInstallInfo appInstallInfo) {
        this.appInstallInfo = appInstallInfo;
    }

    public AppInstallInfo getAppInstallInfo() {
        return appInstallInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public boolean isPendingAppear() {
        return pendingAppear;
    }

    public void setPendingAppear(boolean pendingAppear) {
        this.pendingAppear = pendingAppear;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public void setPlatformAppPendingAdd(boolean platformAppPendingAdd) {
        this.platformAppPendingAdd = platformAppPendingAdd;
    }

    public boolean isPlatformAppPendingAdd() {
        return platformAppPendingAdd;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    /**
     * Recommendation support means only that an Offer has been attached through setOffer.
     */
    @Override
    public boolean hasRecommend() {
        return offer != null;
    }

    public Offer getOffer() {
        return offer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(packageInfo, 0);
        dest.writeParcelable(appTransitionData, 0);
        // Booleans go out as single bytes of 1 or 0, and the constructor reads any non-zero byte
        // as true.
        dest.writeByte((byte) (pendingDelete ? 1 : 0));
        dest.writeByte((byte) (pendingAppear ? 1 : 0));
        dest.writeByte((byte) (itemVisible ? 1 : 0));
        dest.writeString(packageName);
        dest.writeParcelable(appInstallInfo, 0);
        dest.writeParcelable(offer, 0);
    }

    @Override
    public boolean equals(Object o) {
        // When either side holds an EmptyPackageInfo, equality is reference identity of the
        // PackageInfo objects. Otherwise the resolved package names are compared, and
        // TextUtils.equals treats two null names as equal.
        if (this==o) return true;
        if (o == null || !(o instanceof PackageData)) return false;

        PackageData pkg =(PackageData)o;
        if ((pkg.packageInfo instanceof EmptyPackageInfo) || packageInfo instanceof EmptyPackageInfo) {
            return pkg.packageInfo == packageInfo;
        } else {
            return TextUtils.equals(pkg.getPackageName(), getPackageName());
        }
    }

    @Override
    public String toString() {
        return "pkg:" + getPackageName();
    }

    @Override
    public boolean canDeleted() {
        // Empty entries are never deletable, whatever their install state.
        if (packageInfo instanceof EmptyPackageInfo) return false;

        // Packages in the gms whitelist are deletable only when the device reports no GMS support.
        // When it does, control reaches the final false.
        if (AppWhiteLists.gmsPackages.contains(getPackageName())) {
            if (!LBEUtils.isGmsSupported(DAApp.getInstance())) {
                return true;
            }
        } else {
            AppInstallInfo appInstallInfo = getAppInstallInfo();
            if (appInstallInfo == null) {
                return true;
            } else {
                // Any other entry is deletable when it has no install info at all, or when its
                // status is 105 or 103.
                int status = appInstallInfo.getInstallStatus();
                return status == 105 || status == 103;
            }
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        // Checked before the general EmptyPackageInfo test so a browser entry returns true before
        // that rejection can apply.
        if (packageInfo instanceof EmptyPackageInfo.BrowserPackageInfo) return true;
        if (packageInfo instanceof EmptyPackageInfo) return false;

        AppInstallInfo appInstallInfo = getAppInstallInfo();
        // Creation is allowed with no install info, or when the status is 105. A status of 103,
        // for example, allows deletion but not creation.
        if (appInstallInfo == null || appInstallInfo.getInstallStatus() == 105) {
            return true;
        }

        return false;
    }

    @Override
    public boolean needSaveOrder() {
        // Uses the same test as canReorder: browser entries and real packages keep a saved
        // position, and other empty entries do not.
        return packageInfo instanceof EmptyPackageInfo.BrowserPackageInfo
                || !(packageInfo instanceof EmptyPackageInfo);
    }

    @Override
    public boolean canReorder() {
        return packageInfo instanceof EmptyPackageInfo.BrowserPackageInfo
                || !(packageInfo instanceof EmptyPackageInfo);
    }
}
