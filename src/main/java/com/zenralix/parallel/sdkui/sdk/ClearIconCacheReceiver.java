/*
 * Passes a theme-change broadcast on to listeners kept in a static list. addListener creates the
 * list on first use and skips duplicates. onReceive calls each non-null listener when the action
 * matches, and does nothing for a null intent or any other action.
 */
package com.zenralix.parallel.sdkui.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ClearIconCacheReceiver extends BroadcastReceiver {

    public interface ThemeChangeListener {
        void onThemeChanged();
    }

    /**
     * Static, so registrations are shared by every receiver instance for the life of the process;
     * nothing here removes entries.
     */
    private static List<ThemeChangeListener> listeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.hb.theme.ACTION_THEME_CHANGE".equals(action)) {//主题修改
                if (listeners != null && listeners.size() > 0) {
                    for (ThemeChangeListener listener : listeners) {
                        if (listener != null) {
                            listener.onThemeChanged();
                        }
                    }
                }
            }
        }
    }

    public static void addListener(ThemeChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // contains uses equals, so a listener added twice is still notified once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
