/*
 * Turns GestureDetector callbacks into swipe events on the SwipeDetectZone it was built with, and
 * reads and writes that zone's isStarted and fromRight fields as shared state. Scrolls first pick
 * the side and start the swipe once the radius passes 65 dp, then report progress. A fling ends a
 * started swipe with either complete or abort, and a tap hides the zone and posts a
 * HideZoneRunnable.
 */
package com.zenralix.parallel.service;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zenralix.parallel.utility.DisplayUtils;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SwipeDetectZone zone;

    SwipeGestureListener(SwipeDetectZone swipeDetectZone) {
        zone = swipeDetectZone;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        zone.hide();
        // The runnable is posted on the zone's view with a 3000 ms delay.
        zone.postDelayed(new HideZoneRunnable(this), 3000);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Without both events there is no start point to measure from, so the scroll is not
        // consumed.
        if (e1 == null || e2 == null) {
            return false;
        }
        if (zone.isStarted) {
            float radius = zone.getCurrentRadius(zone.fromRight, e2);
            // Progress is reported only while the radius stays above the 65 dp threshold.
            if (zone.swipeListener != null && radius > DisplayUtils.dpToPx(zone.getContext(), 65.0f)) {
                zone.swipeListener.onSwiping(zone.fromRight, radius);
            }
        } else {
            float rawX = e1.getRawX(), rawXEnd = e2.getRawX();
            // A start in the left half moving right means a left swipe, and a start in the right
            // half moving left means a right swipe. Any other motion keeps the previous fromRight.
            // For example, with bottomRight[0] = 1080, a move from 300 to 400 sets fromRight to
            // false.
            if (rawX < zone.bottomRight[0] / 2 && rawXEnd > rawX) {
                zone.fromRight = false;
            } else if (rawX > zone.bottomRight[0] / 2 && rawXEnd < rawX) {
                zone.fromRight = true;
            }
            if (zone.getCurrentRadius(zone.fromRight, e2) > DisplayUtils.dpToPx(zone.getContext(), 65.0f)) {
                zone.isStarted = true;
                if (zone.swipeListener != null) {
                    zone.swipeListener.onStartSwipe(zone.fromRight);
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (zone.isStarted && zone.swipeListener != null) {
            final ViewConfiguration vc = ViewConfiguration.get(zone.getContext());
            float velocity = (float) Math.sqrt(Math.pow(velocityX, 2) + Math.pow(velocityY, 2));
            float radius = zone.getCurrentRadius(zone.fromRight, e2);
            // && binds tighter than ||, so the swipe completes on a fast upward fling (negative
            // velocityY and at least three times the minimum fling speed) or when the radius
            // reaches 40% of maxRadius; with maxRadius 500 that is 200.
            boolean shouldStart = velocityY < 0 && velocity >= (vc.getScaledMinimumFlingVelocity() * 3)
                    || radius >= zone.maxRadius * 2.0f / 5.0f;
            if (shouldStart) {
                zone.swipeListener.onAnimationToComplete(zone.fromRight, radius);
            } else {
                zone.swipeListener.onAnimationToAbort(zone.fromRight, radius);
            }
            // The flag is reset so that the next scroll detects the side afresh. A fling before
            // the start threshold sends no callback.
            zone.isStarted = false;
        }
        return true;
    }
}
