package com.zenralix.mdremote.common;

interface IBadgeCallback {
    void reportBadgerPackage(String packageName, String className, int count);
}
