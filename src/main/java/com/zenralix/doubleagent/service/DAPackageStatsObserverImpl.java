/*
 * Empty implementation of both stats callbacks, so subclasses can override just one.
 */
package com.zenralix.doubleagent.service;

public class DAPackageStatsObserverImpl implements DAPackageStatsObserver {
    @Override
    public void onPackageStarted(int uid, String packageName) {
    }

    @Override
    public void onPackageStopped(int uid, String packageName) {
    }
}
