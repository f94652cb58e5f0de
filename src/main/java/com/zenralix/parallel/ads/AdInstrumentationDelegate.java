package com.zenralix.parallel.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.SPConstant;

/**
 * The app process's Instrumentation: hands activity and application lifecycle calls to the one it
 * replaced, and notes when an ad network's full-screen activity opens, since that is when an
 * interstitial shows (InterstitialPlacement spaces its ads by that time).
 */
public final class AdInstrumentationDelegate extends Instrumentation {
    private static final String[] AD_ACTIVITY_PREFIXES = {"com.facebook.ads.", "com.google.android.gms.ads."};
    private final Instrumentation base;

    public AdInstrumentationDelegate(Instrumentation base) {
        this.base = base;
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return base.newActivity(cl, className, intent);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        base.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        String name = activity.getClass().getName();
        for (String prefix : AD_ACTIVITY_PREFIXES) {
            if (name.startsWith(prefix)) {
                ConfigPreferences.getInstance().putLong2(SPConstant.INTERSTITIAL_INTERSTITIAL, System.currentTimeMillis());
            }
        }
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        base.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        base.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        base.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        base.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        base.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        base.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        return base.onException(obj, e);
    }
}
