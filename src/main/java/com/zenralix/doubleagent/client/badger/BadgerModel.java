package com.zenralix.doubleagent.client.badger;

/**
 * One launcher badge update: the app's package, its launcher activity and the count.
 */
public class BadgerModel {
    private String packageName;
    private String className;
    private int badgerCount;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getBadgerCount() {
        return badgerCount;
    }

    /**
     * A missing count (null) clears the badge.
     */
    public void setBadgerCount(Integer badgerCount) {
        this.badgerCount = badgerCount == null ? 0 : badgerCount;
    }
}
