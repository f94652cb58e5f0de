/*
 * Carries one package install request across Binder and relays its outcome. The vuid, apkPath,
 * both observers and installer describe the request, while packageName and resultCode are filled
 * in once the install finishes. Before an install runs, buildObserverWrapper puts a wrapper in
 * place of the caller's observer. When the install reports back, the wrapper passes a code
 * converted by PackageHelper.convertDACodeToPM to the caller's observer. It then stores the raw
 * code and the package name into this same object and hands it to
 * DAPackageManager.notifyMarketPluginInstallResult.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAPackageManager;

/**
 * 安装信息
 */

public class PackageInstallInfo implements Parcelable {
    public int vuid;
    public String apkPath;
    public IPackageInstallObserver observer;
    public IPackageInstallObserver2 observer2;
    public String installer;

    public String packageName;
    public int resultCode;

    public PackageInstallInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each observer is preceded by an
     * int flag: 1 means a binder follows, and any other value means none. The two methods must
     * therefore change together.
     */
    public PackageInstallInfo(Parcel in) {
        vuid = in.readInt();
        apkPath = in.readString();
        if (in.readInt() == 1) {
            observer = IPackageInstallObserver.Stub.asInterface(in.readStrongBinder());
        } else {
            observer = null;
        }
        if (in.readInt() == 1) {
            observer2 = IPackageInstallObserver2.Stub.asInterface(in.readStrongBinder());
        } else {
            observer2 = null;
        }
        installer = in.readString();
        resultCode = in.readInt();
        packageName = in.readString();
    }

    public static final Creator<PackageInstallInfo> CREATOR = new Creator<PackageInstallInfo>() {
        @Override
        public PackageInstallInfo createFromParcel(Parcel in) {
            return new PackageInstallInfo(in);
        }

        @Override
        public PackageInstallInfo[] newArray(int size) {
            return new PackageInstallInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vuid);
        dest.writeString(apkPath);
        if (observer == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeStrongBinder(observer.asBinder());
        }
        if (observer2 == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeStrongBinder(observer2.asBinder());
        }
        dest.writeString(installer);
        dest.writeInt(resultCode);
        dest.writeString(packageName);
    }

    /**
     * Replaces observers on the given info in place. If observer was set, it becomes a wrapper
     * around itself. Otherwise observer2 is wrapped, and that wrapper is built even when observer2
     * is null, in which case it only reports to the manager. The wrapper keeps a reference to this
     * same info object, which it updates later.
     */
    public static void buildObserverWrapper(PackageInstallInfo packageInstallInfo, DAPackageManager daPackageManager) {
        if (packageInstallInfo.observer != null) {
            packageInstallInfo.observer = new IPackageInstallObserverWrapper(packageInstallInfo, daPackageManager);
        }
        if (packageInstallInfo.observer == null) {
            packageInstallInfo.observer2 = new IPackageInstallObserver2Wrapper(packageInstallInfo, daPackageManager);
        }
    }

    public static class IPackageInstallObserverWrapper extends IPackageInstallObserver.Stub {
        private IPackageInstallObserver delegate;
        private PackageInstallInfo packageInstallInfo;
        private DAPackageManager daPackageManager;

        public IPackageInstallObserverWrapper(PackageInstallInfo packageInstallInfo, DAPackageManager daPackageManager) {
            this.packageInstallInfo = packageInstallInfo;
            // Captured before buildObserverWrapper overwrites the field with this wrapper, so
            // delegate is the caller's original observer.
            this.delegate = packageInstallInfo.observer;
            this.daPackageManager = daPackageManager;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            try {
                if (delegate != null) {
                    // The caller's observer gets the converted package manager code, while
                    // resultCode on the info keeps the unconverted returnCode.
                    int pmCode = PackageHelper.convertDACodeToPM(returnCode);
                    delegate.packageInstalled(packageName, pmCode);
                }
            } finally {
                // Runs after the delegate call, and also when the delegate throws a
                // RemoteException.
                this.packageInstallInfo.packageName = packageName;
                this.packageInstallInfo.resultCode = returnCode;

                // The manager receives the info only after packageName and resultCode are set, so
                // it sees this install's outcome.
                daPackageManager.notifyMarketPluginInstallResult(packageInstallInfo);
            }
        }
    }

    public static class IPackageInstallObserver2Wrapper extends IPackageInstallObserver2.Stub {
        private IPackageInstallObserver2 delegate;
        public PackageInstallInfo packageInstallInfo;
        private DAPackageManager daPackageManager;

        public IPackageInstallObserver2Wrapper(PackageInstallInfo packageInstallInfo, DAPackageManager daPackageManager) {
            this.packageInstallInfo = packageInstallInfo;
            this.delegate = packageInstallInfo.observer2;
            this.daPackageManager = daPackageManager;
        }

        @Override
        public void onUserActionRequired(Intent intent) throws RemoteException {
            // User action requests only pass through to the caller and are never reported to the
            // manager.
            if (delegate != null) {
                delegate.onUserActionRequired(intent);
            }
        }

        @Override
        public void onPackageInstalled(String packageName, int returnCode, String msg, Bundle extras) throws RemoteException {
            try {
                if (delegate != null) {
                    int pmCode = PackageHelper.convertDACodeToPM(returnCode);
                    // As in the older observer, the caller sees the converted code while the info
                    // below keeps the raw one.
                    delegate.onPackageInstalled(packageName, pmCode, msg, extras);
                }
            } finally {
                this.packageInstallInfo.packageName = packageName;
                this.packageInstallInfo.resultCode = returnCode;
                daPackageManager.notifyMarketPluginInstallResult(packageInstallInfo);
            }
        }
    }
}
