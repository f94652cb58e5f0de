package com.zenralix.parallel.service;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * An invisible overlay at a bottom corner of the screen that turns a swipe inward into a growing
 * radius around that corner and reports it to its SwipeListener.
 */
public class SwipeDetectZone extends OverlayView {
    public interface SwipeListener {
        void onStartSwipe(boolean fromRight);

        void onSwiping(boolean fromRight, float radius);

        void onAnimationToAbort(boolean fromRight, float radius);

        void onAnimationToComplete(boolean fromRight, float radius);
    }

    private final WindowManager.LayoutParams layoutParams;
    private final GestureDetector gestureDetector;
    /**
     * The screen's bottom-right corner in raw coordinates: {width, height}.
     */
    final int[] bottomRight = new int[2];
    final float maxRadius;
    boolean fromRight;
    boolean isStarted;
    SwipeListener swipeListener;

    public SwipeDetectZone(Context context, WindowManager.LayoutParams params) {
        super(context);
        layoutParams = params;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        bottomRight[0] = metrics.widthPixels;
        bottomRight[1] = metrics.heightPixels;
        maxRadius = PanelFloatWindow.hypo(metrics.widthPixels, metrics.heightPixels);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener(this));
    }

    public final void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Distance of the touch from the bottom corner of the side the swipe came from.
     */
    final float getCurrentRadius(boolean fromRight, MotionEvent event) {
        float dx = fromRight ? bottomRight[0] - event.getRawX() : event.getRawX();
        return PanelFloatWindow.hypo(dx, bottomRight[1] - event.getRawY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A swipe released without a fling ends here, by how far it reached.
        if (isStarted && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            isStarted = false;
            float radius = getCurrentRadius(fromRight, event);
            if (swipeListener != null) {
                if (radius >= maxRadius * 2.0f / 5.0f) {
                    swipeListener.onAnimationToComplete(fromRight, radius);
                } else {
                    swipeListener.onAnimationToAbort(fromRight, radius);
                }
            }
        }
        return handled || super.onTouchEvent(event);
    }

    public final void show() {
        attach(layoutParams);
    }
}
