/*
 * Owns four overlay SwipeDetectZone windows, two anchored bottom-left and two bottom-right, and
 * shows or hides each side from stored preferences. Show and hide requests arrive as local
 * broadcasts, sent by requestShowZones and requestHideZones, on a receiver registered once in the
 * constructor. While a side is shown, the manager is that side's zone listener and relays each
 * callback to the single external swipeListener. Hiding a side detaches it, so hidden zones report
 * nothing, and callbacks that arrive before setSwipeListener is called are dropped.
 */
package com.zenralix.parallel.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.receiver.DynamicReceiver;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

public class SwipeZoneManager implements SwipeDetectZone.SwipeListener {
    private static SwipeZoneManager instance = null;
    private Context context;

    /**
     * Only the first caller's context is used, reduced to the application context. Later contexts
     * are ignored.
     */
    public static SwipeZoneManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SwipeZoneManager.class) {
                if (instance == null) {
                    instance = new SwipeZoneManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SwipeDetectZone leftBottomSmallZone, leftBottomLargeZone, rightBottomSmallZone, rightBottomLargeZone;

    private SwipeZoneManager(Context context) {
        this.context = context;
        (context.getApplicationContext()).getSystemService(Context.WINDOW_SERVICE);
        // A system-alert overlay. FLAG_NOT_FOCUSABLE keeps key input going to the windows behind,
        // and FLAG_NOT_TOUCH_MODAL lets touches outside the zone pass through.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        wmParams.width = context.getResources().getDimensionPixelSize(R.dimen.width_swipe_detect_zone_small);
        wmParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_swipe_detect_zone_small);
        leftBottomSmallZone = new SwipeDetectZone(context, wmParams);

        // A new LayoutParams object is built for each zone rather than reusing the previous one.
        wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        wmParams.width = context.getResources().getDimensionPixelSize(R.dimen.width_swipe_detect_zone_large);
        wmParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_swipe_detect_zone_large);
        leftBottomLargeZone = new SwipeDetectZone(context, wmParams);

        wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // The right pair takes its sizes from the large and xlarge dimension resources.
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        wmParams.width = context.getResources().getDimensionPixelSize(R.dimen.width_swipe_detect_zone_large);
        wmParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_swipe_detect_zone_large);
        rightBottomSmallZone = new SwipeDetectZone(context, wmParams);

        wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        wmParams.width = context.getResources().getDimensionPixelSize(R.dimen.width_swipe_detect_zone_xlarge);
        wmParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_swipe_detect_zone_xlarge);
        rightBottomLargeZone = new SwipeDetectZone(context, wmParams);
        // Field initializers run before the constructor body, so screenReceiver is already built
        // here.
        screenReceiver.register();
    }

    /**
     * The one downstream receiver of relayed swipe events; while it is null, events are dropped.
     */
    private SwipeDetectZone.SwipeListener swipeListener;

    public final void setLeftZonesVisible(boolean show) {
        if (show) {
            leftBottomLargeZone.show();
            leftBottomSmallZone.show();
            // The manager becomes the zones' listener only after they are shown.
            leftBottomLargeZone.setOnSwipeListener(this);
            leftBottomSmallZone.setOnSwipeListener(this);
        } else {
            leftBottomLargeZone.hide();
            leftBottomSmallZone.hide();
            // The listener is cleared on hide so that a hidden zone cannot deliver callbacks.
            leftBottomLargeZone.setOnSwipeListener(null);
            leftBottomSmallZone.setOnSwipeListener(null);
        }
    }

    public final void setRightZonesVisible(boolean show) {
        if (show) {
            rightBottomSmallZone.show();
            rightBottomLargeZone.show();
            rightBottomSmallZone.setOnSwipeListener(this);
            rightBottomLargeZone.setOnSwipeListener(this);
        } else {
            rightBottomSmallZone.hide();
            rightBottomLargeZone.hide();
            rightBottomSmallZone.setOnSwipeListener(null);
            rightBottomLargeZone.setOnSwipeListener(null);
        }
    }

    public final void applyZoneSettings() {
        if (ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher") && ViewUtils
                .canShowOverlay(context)) {
            // The region value 0 shows both sides, 1 only the left and 2 only the right. Any other
            // number leaves visibility unchanged, and a non-numeric string makes parseInt throw
            // NumberFormatException.
            switch (Integer.parseInt(ConfigPreferences.getInstance().getStringWithDefault("swipe_gesture_trigger_region"))) {
                case 0:
                    setLeftZonesVisible(true);
                    setRightZonesVisible(true);
                    break;
                case 1:
                    setLeftZonesVisible(true);
                    setRightZonesVisible(false);
                    break;
                case 2:
                    setLeftZonesVisible(false);
                    setRightZonesVisible(true);
                    break;
                default:
                    break;
            }
        } else {
            // Both sides are hidden when the switch is off or overlays cannot be shown.
            setLeftZonesVisible(false);
            setRightZonesVisible(false);
        }
    }

    public final void disableAllZones() {
        setLeftZonesVisible(false);
        setRightZonesVisible(false);
    }

    private DynamicReceiver screenReceiver = new DynamicReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Show re-reads the preferences instead of showing every zone.
            if (TextUtils.equals(action, "ACTION_SHOW_GESTURE_DETECT_ZONE")) {
                applyZoneSettings();
            } else if (TextUtils.equals(action, "ACTION_HIDE_GESTURE_DETECT_ZONE")) {
                disableAllZones();
            }
        }

        @Override
        protected final IntentFilter createIntentFilter() {
            // Matches exactly the two actions sent by requestShowZones and requestHideZones.
            IntentFilter intentFilter = new IntentFilter("ACTION_SHOW_GESTURE_DETECT_ZONE");
            intentFilter.addAction("ACTION_HIDE_GESTURE_DETECT_ZONE");
            return intentFilter;
        }
    };

    /**
     * This replaces any earlier listener, and passing null stops forwarding.
     */
    public final void setSwipeListener(SwipeDetectZone.SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public void onStartSwipe(boolean isFromRight) {
        // Each relay method checks for null, because the listener may never be set.
        if (swipeListener != null) {
            swipeListener.onStartSwipe(isFromRight);
        }
    }

    @Override
    public void onSwiping(boolean isFromRight, float distance) {
        if (swipeListener != null) {
            swipeListener.onSwiping(isFromRight, distance);
        }
    }

    @Override
    public void onAnimationToAbort(boolean isFromRight, float distance) {
        if (swipeListener != null) {
            swipeListener.onAnimationToAbort(isFromRight, distance);
        }
    }

    @Override
    public void onAnimationToComplete(boolean isFromRight, float distance) {
        if (swipeListener != null) {
            swipeListener.onAnimationToComplete(isFromRight, distance);
        }
    }

    /**
     * Takes effect only after getInstance has built the manager, since its constructor registers
     * the receiver.
     */
    public static void requestShowZones() {
        LocalBroadcastClient.getInstance().sendBroadcast(new Intent("ACTION_SHOW_GESTURE_DETECT_ZONE"));
    }

    public static void requestHideZones() {
        LocalBroadcastClient.getInstance().sendBroadcast(new Intent("ACTION_HIDE_GESTURE_DETECT_ZONE"));
    }
}
