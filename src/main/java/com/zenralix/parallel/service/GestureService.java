/*
 * A long-running service that owns the swipe gesture overlay. It creates the panel window, makes
 * it the swipe listener of the shared SwipeZoneManager, shows a keyboard monitor view, and keeps
 * zone visibility in step with two preference keys. Other components call showDetector or
 * hideDetector, which deliver an action intent that onStartCommand handles.
 */
package com.zenralix.parallel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenralix.parallel.utility.ConfigPreferences;

public class GestureService extends Service implements ConfigPreferences.KeyChangeListener {

    private static final String ACTION_SHOW_DETECTOR = "action_show_screen_detector";
    private static final String ACTION_HIDE_DETECTOR = "action_hide_screen_detector";
    private SwipeZoneManager detector;
    private PanelFloatWindow floatWindow;
    private KeyboardMonitorView keyboardMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        floatWindow = new PanelFloatWindow(getApplication());
        floatWindow.setEnableHomeEvent(true);
        floatWindow.setEnableRecentEvent(true);

        detector = SwipeZoneManager.getInstance(getApplication());
        // Swipe events from the detector zones drive the panel's reveal animation through the
        // SwipeListener callbacks.
        detector.setSwipeListener(floatWindow);

        keyboardMonitor = new KeyboardMonitorView(this);
        keyboardMonitor.show();

        ConfigPreferences.getInstance().addKeyChangeListener(this);
        // Called after the listener is registered, so the stored region is applied now and later
        // changes arrive through onKeyChanged.
        applyTriggerRegion();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        keyboardMonitor.hide();
        ConfigPreferences.getInstance().removeKeyChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(ACTION_SHOW_DETECTOR, action)) {
                detector.applyZoneSettings();
            } else if (TextUtils.equals(ACTION_HIDE_DETECTOR, action)) {
                detector.disableAllZones();
            }
        }
        // Leaves the restart mode to the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turning the switcher off hides both sides. Turning it back on changes nothing in this
     * method.
     */
    @Override
    public void onKeyChanged(ConfigPreferences.PreferenceKey<?> key) {
        if(key.equalsKey("swipe_gesture_trigger_region")) {
            applyTriggerRegion();
        } else if(key.equalsKey("swipe_gesture_switcher")) {
            boolean enabled = ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher");
            if(!enabled) {
                detector.setLeftZonesVisible(false);
                detector.setRightZonesVisible(false);
            }
        }
    }

    /**
     * Maps the stored region string to zone visibility: 0 shows both sides, 1 only the left, 2
     * only the right. Other numbers leave visibility unchanged. A missing or non-numeric value
     * makes parseInt throw, and the exception is ignored.
     */
    private void applyTriggerRegion() {
        try {
            int region = Integer.parseInt(ConfigPreferences.getInstance().getStringWithDefault("swipe_gesture_trigger_region"));
            switch (region) {
                case 0:
                    detector.setLeftZonesVisible(true);
                    detector.setRightZonesVisible(true);
                    break;
                case 1:
                    detector.setLeftZonesVisible(true);
                    detector.setRightZonesVisible(false);
                    break;
                case 2:
                    detector.setLeftZonesVisible(false);
                    detector.setRightZonesVisible(true);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the service if needed and asks it to apply the zone settings; a failure to start is
     * printed and ignored.
     */
    public static void showDetector(Context context) {
        try {
            Intent serviceIntent = new Intent(ACTION_SHOW_DETECTOR);
            serviceIntent.setClass(context, GestureService.class);
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showDetector but disables all zones. Here a failure to start the service
     * propagates to the caller.
     */
    public static void hideDetector(Context context) {
        Intent serviceIntent = new Intent(ACTION_HIDE_DETECTOR);
        serviceIntent.setClass(context, GestureService.class);
        context.startService(serviceIntent);
    }
}
