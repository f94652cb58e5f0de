/*
 * Callbacks fired when a package, identified by uid and name, starts or stops.
 */
package com.zenralix.doubleagent.service;

public interface DAPackageStatsObserver {
    void onPackageStarted(int uid, String packageName);
    void onPackageStopped(int uid, String packageName);
}
