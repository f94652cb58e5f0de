package com.zenralix.parallel.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The first constructor argument runs at animation end, the second at start; either may be null
 * and is then skipped.
 */
final class BrowserActivity$2 extends AnimatorListenerAdapter {
    private Runnable endAction;
    private Runnable startAction;

    BrowserActivity$2(Runnable runnable, Runnable runnable2) {
        this.endAction = runnable;
        this.startAction = runnable2;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        if (this.endAction != null) {
            this.endAction.run();
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        super.onAnimationStart(animator);
        if (this.startAction != null) {
            this.startAction.run();
        }
    }
}
