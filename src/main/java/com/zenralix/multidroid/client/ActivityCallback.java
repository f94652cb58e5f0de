/*
 * Bundles a URI, mode, flags, an enabled switch and a count into an immutable value object,
 * passing the URI through AdPolicy.checkUri as it is built. A nested Transport class extends the
 * delegate library's activity-callback base with overrides for activity and application lifecycle
 * events, each of which does nothing, while OnNewActivity returns null. Transport is a non-static
 * inner class with a private constructor, so it holds a reference to its enclosing
 * ActivityCallback and Java code outside ActivityCallback cannot construct it directly.
 */
package com.zenralix.multidroid.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.client.InstrumentationDelegate;
import com.zenralix.parallel.AdManager.AdPolicy;

/**
 * Activity callback
 */
public final class ActivityCallback {
    @Keep
    class Transport extends InstrumentationDelegate.ActivityCallbackImpl {
        private Transport() {
        }

        @Override
        public void OnActivityCreate(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void OnActivityDestroy(Activity activity) {
        }

        @Override
        public void OnActivityResume(Activity activity) {
        }

        @Override
        public void OnActivityPause(Activity activity) {
        }

        @Override
        public void OnActivityNewIntent(Activity activity, Intent intent) {
        }

        @Override
        public void OnApplicationCreate(Application application) {
        }

        @Override
        public Activity OnNewActivity(String className, Intent intent) {
            return null;
        }

        @Override
        public void OnActivityAfterCreate(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void OnActivityAfterDestroy(Activity activity) {
        }

        @Override
        public void OnActivityAfterResume(Activity activity) {
        }

        @Override
        public void OnActivityAfterPause(Activity activity) {
        }

        @Override
        public void OnActivityAfterStart(Activity activity) {
        }

        @Override
        public void OnActivityAfterStop(Activity activity) {
        }

        @Override
        public void OnActivityAfterNewIntent(Activity activity, Intent intent) {
        }

        @Override
        public void OnApplicationAfterCreate(Application application) {
        }
    }

    /**
     * All five fields are final and set once in the constructor, so the getters always return the
     * values fixed at construction.
     */
    private final Uri uri;
    private final int mode;
    private final int flags;
    private final boolean enabled;
    private final int count;

    public ActivityCallback(Uri uri, int mode, int flags, boolean enabled, int count) {
        // The stored URI is whatever AdPolicy.checkUri returns for the argument, not necessarily
        // the argument itself; the other four values are kept exactly as given.
        this.uri = AdPolicy.checkUri(uri);
        this.mode = mode;
        this.flags = flags;
        this.enabled = enabled;
        this.count = count;
    }

    public final Uri getUri() {
        return uri;
    }

    public final int getMode() {
        return mode;
    }

    public final int getFlags() {
        return flags;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getCount() { return  count; }
}
