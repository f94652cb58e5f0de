/*
 * Bundles the binder interfaces of thirteen services so that a single Parcelable can hand all of
 * them to another process. writeToParcel writes each service's binder in a fixed order. The Parcel
 * constructor reads them back in that same order and turns each binder into a usable interface
 * through its Stub.asInterface. The no-argument constructor leaves every field null for the owner
 * to fill in.
 */
package com.zenralix.mdremote.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DAServiceList implements Parcelable {

    public static final Creator<DAServiceList> CREATOR = new Creator<DAServiceList>() {
        @Override
        public DAServiceList createFromParcel(Parcel source) {
            return new DAServiceList(source);
        }

        @Override
        public DAServiceList[] newArray(int size) {
            return new DAServiceList[size];
        }
    };
    public IActivityManager2 activityManager;
    public IAccountManager2 accountManager;
    public IBadgeManager badgeManager;
    public IContentService2 contentService;
    public IDownloadManager downloadManager;
    public ILogManager logManager;
    public IPackageManager2 packageManager;
    public INotificationManager2 notificationManager;
    public IOtherObserverManager otherObserverManager;
    public IAppLaunchInfo appLaunchInfo;
    public IParserCache parserCacheManager;
    public IInstallerObserver installerObserver;
    public IThemeManager themeManager;

    /**
     * Every field starts null. writeToParcel calls asBinder on all thirteen, so each must be set
     * before this object is parceled.
     */
    public DAServiceList() {
    }

    protected DAServiceList(Parcel in) {
        // The read order must match writeToParcel field for field. If the order differs, a field
        // receives another service's binder and gets wrapped as the wrong interface.
        this.activityManager = IActivityManager2.Stub.asInterface(in.readStrongBinder());
        this.accountManager = IAccountManager2.Stub.asInterface(in.readStrongBinder());
        this.badgeManager = IBadgeManager.Stub.asInterface(in.readStrongBinder());
        this.contentService = IContentService2.Stub.asInterface(in.readStrongBinder());
        this.downloadManager = IDownloadManager.Stub.asInterface(in.readStrongBinder());
        this.logManager = ILogManager.Stub.asInterface(in.readStrongBinder());
        this.packageManager = IPackageManager2.Stub.asInterface(in.readStrongBinder());
        this.notificationManager = INotificationManager2.Stub.asInterface(in.readStrongBinder());
        this.otherObserverManager = IOtherObserverManager.Stub.asInterface(in.readStrongBinder());
        this.appLaunchInfo = IAppLaunchInfo.Stub.asInterface(in.readStrongBinder());
        this.parserCacheManager = IParserCache.Stub.asInterface(in.readStrongBinder());
        this.installerObserver = IInstallerObserver.Stub.asInterface(in.readStrongBinder());
        this.themeManager = IThemeManager.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the wire layout, from activityManager first to themeManager last. A
        // new service has to be added at the same position here and in the Parcel constructor.
        dest.writeStrongBinder(activityManager.asBinder());
        dest.writeStrongBinder(accountManager.asBinder());
        dest.writeStrongBinder(badgeManager.asBinder());
        dest.writeStrongBinder(contentService.asBinder());
        dest.writeStrongBinder(downloadManager.asBinder());
        dest.writeStrongBinder(logManager.asBinder());
        dest.writeStrongBinder(packageManager.asBinder());
        dest.writeStrongBinder(notificationManager.asBinder());
        dest.writeStrongBinder(otherObserverManager.asBinder());
        dest.writeStrongBinder(appLaunchInfo.asBinder());
        dest.writeStrongBinder(parserCacheManager.asBinder());
        dest.writeStrongBinder(installerObserver.asBinder());
        dest.writeStrongBinder(themeManager.asBinder());
    }

    @Override
    public String toString() {
        // Lists all thirteen fields in declaration order. String concatenation prints null for any
        // field that is not yet set.
        return "DAServiceList{" +
                "activityManager=" + activityManager +
                ", accountManager=" + accountManager +
                ", badgeManager=" + badgeManager +
                ", contentService=" + contentService +
                ", downloadManager=" + downloadManager +
                ", logManager=" + logManager +
                ", packageManager=" + packageManager +
                ", notificationManager=" + notificationManager +
                ", otherObserverManager=" + otherObserverManager +
                ", appLaunchInfo=" + appLaunchInfo +
                ", parserCacheManager=" + parserCacheManager +
                ", installerObserver=" + installerObserver +
                ", themeManager=" + themeManager +
                '}';
    }
}
