package com.zenralix.doubleagent.client.hook.oem;

import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What a clone must not reach. The lists start empty and fill when the space runs without Google
 * services: blockGmsServices keeps the clone from binding the real ones outside the space,
 * onGmsUnsupported hides them from the clone altogether.
 */
public class BlackLists {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Set<String> PACKAGES = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> OUTER_SERVICE_PACKAGES = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> SYSTEM_ACCOUNT_TYPES = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> PROVIDERS = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> BROADCAST_ACTIONS = Collections.synchronizedSet(new HashSet<String>());

    public static void blockGmsServices() {
        OUTER_SERVICE_PACKAGES.addAll(WhiteLists.GMS_PKG_LIST);
    }

    public static void onGmsUnsupported() {
        blockGmsServices();
        PACKAGES.addAll(WhiteLists.GMS_PKG_LIST);
        SYSTEM_ACCOUNT_TYPES.add(GOOGLE_ACCOUNT_TYPE);
        PROVIDERS.add("com.google.android.gsf.gservices");
        PROVIDERS.add("com.google.settings");
        BROADCAST_ACTIONS.add("com.google.android.c2dm.intent.REGISTER");
    }

    /**
     * Only accounts of the system's own authenticators are blocked; isSystem is false for an
     * authenticator inside the space.
     */
    public static boolean shouldBlockAccount(String type, boolean isSystem) {
        return isSystem && type != null && SYSTEM_ACCOUNT_TYPES.contains(type);
    }

    public static boolean shouldBlockPackage(String packageName) {
        return packageName != null && PACKAGES.contains(packageName);
    }

    public static boolean shouldBlockProvider(String authority) {
        return authority != null && PROVIDERS.contains(authority);
    }

    public static boolean shouldBlockBroadcastAction(String action) {
        return action != null && BROADCAST_ACTIONS.contains(action);
    }

    /**
     * An activity intent aimed at a blocked package.
     */
    public static boolean shouldBlockActivityAction(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return shouldBlockPackage(target);
    }

    public static boolean shouldBlockOuterService(String packageName, Intent intent) {
        return packageName != null && OUTER_SERVICE_PACKAGES.contains(packageName);
    }
}
