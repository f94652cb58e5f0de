/*
 * Reports onRotationEnd when the last grid cell's Y-axis flip ends in rotation-only mode, and
 * skips it if no callback is set.
 */
package com.zenralix.parallel.ui.ads;

final class RotationEndRunnable implements Runnable {
    private StaggeredRotateRunnable owner;

    RotationEndRunnable(StaggeredRotateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.fragment.callback != null)
            owner.fragment.callback.onRotationEnd();
    }
}
