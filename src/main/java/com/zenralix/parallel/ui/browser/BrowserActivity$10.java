package com.zenralix.parallel.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.List;

final class BrowserActivity$10 extends AnimatorListenerAdapter {
    final BrowserActivity browser;
    final List items;

    BrowserActivity$10(BrowserActivity activity, List list) {
        this.browser = activity;
        this.items = list;
    }

    /**
     * Order matters: the pages are updated here before the delayed runnable reads them, 200 ms
     * later on the activity handler.
     */
    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        this.browser.contentView.setScaleX(0.1f);
        this.browser.viewModel.update();
        this.browser.handler.postDelayed(new BrowserActivity$10$1(this), 200);
    }
}
