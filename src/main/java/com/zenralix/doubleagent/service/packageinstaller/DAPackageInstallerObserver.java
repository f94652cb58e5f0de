package com.zenralix.doubleagent.service.packageinstaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered observers of installs that a market app inside the space starts and
 * finishes (the result being the engine's install code).
 */
public class DAPackageInstallerObserver {
    private static DAPackageInstallerObserver sInstance;

    private final List<IPackageObServer> mObservers = new ArrayList<>();

    public interface IPackageObServer {
        void onMarketPackageInstallStarted(int vuid, String packageName);

        void onMarketPackageInstallResult(int vuid, String packageName, int result);
    }

    public static synchronized DAPackageInstallerObserver getInstance() {
        if (sInstance == null) {
            sInstance = new DAPackageInstallerObserver();
        }
        return sInstance;
    }

    public void registerMarketPackageInstallObServer(IPackageObServer observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void unRegisterMarketPackageInstallObServer(IPackageObServer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    private List<IPackageObServer> observers() {
        synchronized (mObservers) {
            return new ArrayList<>(mObservers);
        }
    }

    public void notifyMarketPackageInstallStarted(int vuid, String packageName) {
        for (IPackageObServer observer : observers()) {
            observer.onMarketPackageInstallStarted(vuid, packageName);
        }
    }

    public void notifyMarketPackageInstallResult(int vuid, String packageName, int result) {
        for (IPackageObServer observer : observers()) {
            observer.onMarketPackageInstallResult(vuid, packageName, result);
        }
    }
}
