/*
 * No-op implementation of DAPackageObserver in which every callback has an empty body. A subclass
 * can override only the events it cares about and inherit silent handling for the rest.
 */
package com.zenralix.doubleagent.service;

public class DAPackageObserverImpl implements DAPackageObserver {
    @Override
    public void onVirtualPackageAdded(int uid, String packageName) {
    }

    @Override
    public void onVirtualPackageRemoved(int uid, String packageName) {

    }

    @Override
    public void onSystemPackageAdded(String packageName) {

    }

    @Override
    public void onSystemPackageRemoved(String packageName) {

    }

    @Override
    public void onSystemPackageReplaced(String packageName) {

    }

    @Override
    public void onPluginPackageAdded(int uid, String packageName, boolean add) {

    }

    @Override
    public void onPluginPackageRemoved(int uid, String packageName, boolean doesSndAnim) {

    }

    @Override
    public void onPluginPackageReplaced(String packageName) {

    }

    @Override
    public void onPluginAutoUpgradeSystemPackage(String packageName, boolean replace) {

    }
}
