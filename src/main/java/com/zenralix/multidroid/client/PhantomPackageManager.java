/*
 * Gives a process-wide single point of access to LocalPackageService for listing, checking,
 * installing and uninstalling phantom packages. getInstance builds the wrapper lazily on its first
 * call, and the private constructor captures LocalPackageService.getInstance() at that moment, so
 * every later call goes to that same service object. Each public method forwards its arguments
 * unchanged and returns the service's result.
 */
package com.zenralix.multidroid.client;

import android.content.pm.Signature;

import com.zenralix.doubleagent.client.LocalPackageService;

/**
 * Singleton wrapper around {@link LocalPackageService}.
 */
public final class PhantomPackageManager {

    private LocalPackageService packageService;

    /**
     * Null until the first getInstance call, which assigns it; after that the same instance is
     * returned each time.
     */
    private static PhantomPackageManager instance;

    public static PhantomPackageManager getInstance() {
        if (instance == null) {
            instance = new PhantomPackageManager();
        }

        return instance;
    }

    private PhantomPackageManager() {
        packageService = LocalPackageService.getInstance();
    }

    public final String[] getPhantomPackages() {
        return packageService.getPhantomPackages();
    }

    public final int uninstallPackage(String packageName) {
        return packageService.uninstallPackage(packageName);
    }

    public final boolean isPhantomPackage(String packageName) {
        return packageService.isPhantomPackage(packageName);
    }

    public final int installPhantomPackage(String phantomPackage,
                                           String srcApk,
                                           Signature[] certChain,
                                           String srcLibDir,
                                           String[] abiList,
                                           boolean result) {
        // Forwards to installPhantomPackage2, not installPhantomPackage, with the boolean passed
        // through as its last argument.
        return packageService.installPhantomPackage2(phantomPackage,
                srcApk,
                certChain,
                srcLibDir,
                abiList,
                result);
    }
}
