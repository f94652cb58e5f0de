/*
 * Defines the start and end callback that ClingView's show and hide fades receive through the two
 * animator listeners.
 */
package com.zenralix.parallel.ui.tour.cling;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class AnimationFactory {


    public interface AnimationCallback {

        void onStart();

        void onEnd();
    }

    public AnimationFactory() {
        new AccelerateDecelerateInterpolator();
    }
}
