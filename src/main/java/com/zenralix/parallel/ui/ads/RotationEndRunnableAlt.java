/*
 * Reports onRotationEnd when the footer's X-axis flip ends, which closes the full animation
 * outside rotation-only mode; no callback means no call.
 */
package com.zenralix.parallel.ui.ads;

final class RotationEndRunnableAlt implements Runnable {
    private StaggeredRotateRunnable owner;

    RotationEndRunnableAlt(StaggeredRotateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.fragment.callback != null)
            owner.fragment.callback.onRotationEnd();
    }
}
