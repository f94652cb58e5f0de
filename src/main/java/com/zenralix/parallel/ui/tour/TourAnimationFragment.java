package com.zenralix.parallel.ui.tour;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.support.v4.app.Fragment;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.widgets.ReboundInterpolator;

/**
 * A page of the first-run tour: plays its animation and then tells the host (FinishListener) to
 * move on.
 */
public class TourAnimationFragment extends Fragment {
    public interface FinishListener {
        void onNextPage();
    }

    FinishListener listener;
    final TimeInterpolator reboundInterpolator = ReboundInterpolator.create();
    final TimeInterpolator overshootInterpolator = new OvershootInterpolator();
    final TimeInterpolator tourInterpolator = new AnimationInterpolator();
    final TimeInterpolator linearInterpolator = new LinearInterpolator();
    final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    static Animator playTogether(Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }

    static void cancelAnimator(Animator animator) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }
}
