/*
 * Read-only view over a DAUser's device identifiers. It is built only through fromUser, which maps
 * a null user to null, so every getter has a user to read.
 */
package com.zenralix.parallel;

import com.zenralix.doubleagent.service.DAUser;

public final class UserIdentity {
    private DAUser user;

    private UserIdentity(DAUser user) {
        this.user = user;
    }

    public final String getImei() {
        return user.imei;
    }

    public final String getAndroidId() {
        return user.androidId;
    }

    public final String getAdid() {
        return user.adid;
    }

    public final String getMacAddress() {
        return user.macAddress;
    }

    public final String getBluetoothAddress() {
        return user.bluetoothAddress;
    }

    public static UserIdentity fromUser(DAUser user) {
        return user == null ? null : new UserIdentity(user);
    }
}
