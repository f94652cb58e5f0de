/*
 * Blocks callers in awaitReady until ensureUserId has run once. That method returns the first
 * existing user id, or creates a user when none exists, and then opens the gate for good because
 * nothing closes it.
 */
package com.zenralix.mdremote.service;

import android.content.Context;
import android.os.ConditionVariable;

import com.zenralix.doubleagent.service.DAActivityManager;

public final class UserGate {
    private static ConditionVariable ready = new ConditionVariable();

    public static void awaitReady() {
        ready.block();
    }

    public static int ensureUserId(Context context) {
        DAActivityManager manager = DAActivityManager.getInstance(context);
        int[] users = manager.getPackageManager().getUsers();
        int userId = users != null && users.length != 0 ? users[0] : manager.getPackageManager().createUser();
        ready.open();
        return userId;
    }

}
