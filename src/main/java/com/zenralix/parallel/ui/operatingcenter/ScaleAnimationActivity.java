/*
 * Provides startScaleAnimation, which builds and starts one AnimatorSet. The set moves and scales
 * a RevealFrameLayout between full size and a small circle, fades its foreground bitmap, clips it
 * with a circular reveal, fades a given view's background color and fades an overlay. Geometry is
 * computed first from the layout's current rect and the target rect; each animator is configured
 * after that. The set plays the overlay fade after the main group when growing and before it when
 * shrinking. The interpolator and color evaluator are created once per activity and shared by all
 * animators.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.R;
import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.RevealInfo;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewAnimatorHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.circularreveal.widget.RevealFrameLayout;
import com.zenralix.parallel.widgets.drawable.FixedSizeDrawable;

import java.lang.ref.WeakReference;

/**
 * Activity that can shrink a {@link RevealFrameLayout} into a circle and grow it back with a circular reveal.
 */
public class ScaleAnimationActivity extends LBEActivity {
    private Interpolator interpolator;
    private ArgbEvaluator mArgbEvaluator;

    public ScaleAnimationActivity() {
        interpolator = new AnimationInterpolator();
        ReboundInterpolator.create();
        mArgbEvaluator = new ArgbEvaluator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Moves and scales {@code layout} between its full size and the circle centered in {@code rect}, together with a
     * reveal, a foreground fade, a color fade and an alpha animation of {@code overlayView}. With {@code reverse} the
     * layout shrinks into the circle, otherwise it grows out of it.
     */
    public final Animator startScaleAnimation(View activity, RevealFrameLayout layout, View targetView,
            View overlayView, final Rect rect, boolean reverse, Bitmap bitmap, Runnable endAction) {
        // Shrinks a copy of rect to a square of the circle-size dimension centered in it; e.g. a
        // 300x200 rect with a 100 px size pads 100 and 50 and becomes 100x100. A rect smaller than
        // that size grows instead, as the paddings go negative.
        final Rect circleRect = new Rect(rect);
        int toxic = DisplayUtils.getDimensionPixelSize(layout.getContext(), R.dimen.scale_animation_circle_size);
        int xPadding = (circleRect.width() - toxic) / 2;
        int yPadding = (circleRect.height() - toxic) / 2;
        circleRect.set(circleRect.left + xPadding, circleRect.top + yPadding, circleRect.right - xPadding,
                circleRect.bottom - yPadding);
        final Rect startRect = new Rect();
        ViewUtils.getViewRect(layout, startRect);
        int fullStartWidth = startRect.width();
        int fullStartHeight = startRect.height();
        // These halves are taken with integer division before conversion, so an odd width drops
        // half a pixel; they serve as the scaling pivot.
        final float cx = fullStartWidth / 2;
        final float cy = fullStartHeight / 2;
        int minSize = Math.min(fullStartWidth, fullStartHeight);
        // Scale that maps the layout's shorter side onto the circle; e.g. 1080x1920 into 100 gives
        // about 0.0926 and scales the layout to 100x177.
        float scaleTo = (float) circleRect.width() / minSize;
        int tempWidth = (int) (fullStartWidth * scaleTo);
        int tempHeight = (int) (fullStartHeight * scaleTo);
        int dis;
        // Widens or heightens circleRect about its center to the scaled layout's aspect; in the
        // example dis = 38 and circleRect becomes 100x176.
        if (tempWidth > tempHeight) {
            dis = (tempWidth - tempHeight) / 2;
            circleRect.set(circleRect.left - dis, circleRect.top, circleRect.right + dis, circleRect.bottom);
            Object[] objs = { dis, circleRect.toShortString() };
        } else if (tempWidth < tempHeight) {
            dis = (tempHeight - tempWidth) / 2;
            circleRect.set(circleRect.left, circleRect.top - dis, circleRect.right, circleRect.bottom + dis);
            Object[] objs = { dis, circleRect.toShortString() };
        }
        Object[] objs = { circleRect.width(), circleRect.height(), fullStartWidth, fullStartHeight, scaleTo };
        // Scaling about the center moves the left edge inward by full*(1-scale)/2, so this
        // translation puts the scaled left edge on circleRect.left; the Y offset also adds the
        // status bar height.
        float endX = circleRect.left - startRect.left
                - fullStartWidth * (1.f - scaleTo) / 2;
        float endY = circleRect.top - startRect.top
                - fullStartHeight * (1.f - scaleTo) / 2
                + ViewUtils.getStatusBarHeight(layout.getContext());

        layout.setPivotX(cx);
        layout.setPivotY(cy);

        Object[] objs1 = { circleRect.left, startRect.left, endX };
        Object[] objs2 = { circleRect.top, startRect.top, endY };
        // With reverse, the layout starts untranslated at scale 1 and ends at the circle;
        // otherwise it starts at the circle and returns to 0 and 1.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, reverse ? 0.f : endX,
                reverse ? endX : 0.f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, reverse ? 0.f : endY,
                reverse ? endY : 0.f);
        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, reverse ? 1.f : scaleTo,
                reverse ? scaleTo : 1.f);
        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, reverse ? 1.f : scaleTo,
                reverse ? scaleTo : 1.f);
        ObjectAnimator transAndScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(layout, pvhX, pvhY, pvhSX, pvhSY);
        transAndScaleAnimator.setDuration(350);
        transAndScaleAnimator.setInterpolator(interpolator);


        // Foreground alpha runs from 0 to 255 when reversing and from 255 to 0 when growing, over
        // the same 350 ms.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(reverse ? 0.f : 255.f, reverse ? 255.f : 0.f);
        alphaAnimator.setInterpolator(interpolator);
        alphaAnimator.setDuration(350);
        // bitmap is dereferenced here unconditionally, so it must be non-null even when the layout
        // already has a foreground.
        int drawWidth = bitmap.getWidth();
        int drawHeight = bitmap.getHeight();
        Object[] objsBitmap = { drawWidth, drawHeight, minSize };
        Drawable d;
        // An existing foreground is reused and animated directly. Otherwise the bitmap is
        // installed, centered, inside a FixedSizeDrawable of the shorter side, and the alpha
        // listener drives the inner BitmapDrawable.
        if (layout.getForeground() != null) {
            d = layout.getForeground();
        } else {
            d = new BitmapDrawable(activity.getResources(), bitmap);
        }
        if (layout.getForeground() == null) {
            layout.setForegroundGravity(Gravity.CENTER);
            layout.setForeground(new FixedSizeDrawable(d, minSize));
        }

        // Puts the installed foreground at the animation's starting alpha before anything starts.
        layout.getForeground().setAlpha(reverse ? 0 : 255);

        final Drawable foreground = d;
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                foreground.setAlpha((int) (float) (Float) animation.getAnimatedValue());
            }
        });

        // Reveal radii come from half the layout size: the shorter half-side and the
        // half-diagonal, e.g. 540 and about 1101.5 for 1080x1920. RevealParams gets the half sizes
        // as the center, the two radii in reverse-dependent order and a weak reference to
        // targetView. setRevealRadius is given toSize when reversing and fromSize otherwise.
        int radius1 = fullStartWidth / 2;
        int radius2 = fullStartHeight / 2;
        float toSize = (float) Math.hypot(radius1, radius2);
        int fromSize = Math.min(radius1, radius2);
        Object[] objs3 = { radius1, radius2, fromSize, toSize };
        layout.attachRevealInfo(new RevealInfo.RevealParams(radius1, radius2,
                reverse ? fromSize : toSize, reverse ? toSize : fromSize, new WeakReference<View>(targetView)));
        layout.setRevealRadius(reverse ? toSize : fromSize);

        final Interpolator colorInterpolator = interpolator;
        Resources resources = getResources();
        final int statusBarColor = resources.getColor(R.color.clean_status_bar);
        // The view's background color runs from the status-bar color to 0 (transparent) when
        // reversing and the other way when growing, over 330 ms against 350 ms for the other
        // animators.
        ValueAnimator statusBarColorAnim = ValueAnimator.ofObject(mArgbEvaluator, reverse ? statusBarColor : 0,
                reverse ? 0 : statusBarColor);
        final View colorView = activity;
        statusBarColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                colorView.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        statusBarColorAnim.addListener(new ScaleAnimationActivity$5(statusBarColorAnim));
        statusBarColorAnim.setDuration(330);
        statusBarColorAnim.setInterpolator(colorInterpolator);

        // Created after attachRevealInfo and setRevealRadius, then given the same 350 ms and
        // interpolator as the rest.
        RevealAnimator reboundRevealAnimator = layout.startReverseAnimation();
        reboundRevealAnimator.setInterpolator(interpolator);
        reboundRevealAnimator.setDuration(350);

        AnimatorSet animatorSet = new AnimatorSet();
        // The overlay fades from 1 to 0 when reversing and from 0 to 1 when growing, over 250 ms.
        ObjectAnimator viewAnim = ViewAnimatorHelper.animateAlpha(overlayView, 250, interpolator, null, reverse ? 1.f: 0.f,
                reverse ? 0.f: 1.f);
        viewAnim.addListener(new ScaleAnimationActivity$2(overlayView, viewAnim, reverse, endAction));

        // endAction runs once per call: $2 runs it after the overlay fade when growing, and $3
        // runs it after the color fade when reversing, which ends 20 ms before the 350 ms
        // animators.
        statusBarColorAnim.addListener(new ScaleAnimationActivity$3(statusBarColorAnim, reverse, targetView, endAction));
        // Reverse fades the overlay out first and then shrinks; forward grows first and then fades
        // the overlay in.
        if (reverse) {
            animatorSet.play(transAndScaleAnimator).with(alphaAnimator)
                    .with(statusBarColorAnim).with(reboundRevealAnimator).after(viewAnim);
        } else {
            animatorSet.play(transAndScaleAnimator).with(alphaAnimator)
                    .with(statusBarColorAnim).with(reboundRevealAnimator).before(viewAnim);
        }
        animatorSet.start();
        // Returned so the caller can cancel or track the whole sequence.
        return animatorSet;
    }
}
