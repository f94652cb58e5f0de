package com.zenralix.parallel.service;

/**
 * Brings back a zone that a tap hid, so taps on the corner reach the app below meanwhile.
 */
final class HideZoneRunnable implements Runnable {
    private final SwipeGestureListener owner;

    HideZoneRunnable(SwipeGestureListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.zone.show();
    }
}
