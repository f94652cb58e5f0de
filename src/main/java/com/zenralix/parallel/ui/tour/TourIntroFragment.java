/*
 * Plays an intro sequence inside a MultiLayerImageView. onCreateView decodes bitmaps into layers
 * positioned from the top height passed in the arguments, then, once the view has been laid out,
 * builds one AnimatorSet that scales in the card, raises its bottom strip, sweeps the background
 * up, lifts the paper, fades in glows, bubbles and sparkles, and finally flips the paper three
 * times. Every animator writes a layer property and calls notifyUpdate so the view redraws; the
 * package-visible fields are read and written by the listener classes beside this one. When the
 * last flip ends, finishRunnable notifies the listener; onDestroyView tears all of this down.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.MultiLayerImageView;

public final class TourIntroFragment extends TourAnimationFragment {
    /**
     * Static, so it is shared by all instances; each onCreateView overwrites it from its own
     * arguments.
     */
    private static int topHeight = 0;
    /**
     * The single view every layer is added to; all update listeners call notifyUpdate on it after
     * changing a layer.
     */
    MultiLayerImageView layerView;
    private int screenWidth;
    /**
     * Horizontal inset that centres the defaultEdge-wide content area, e.g. screen 1080 and
     * content 960 give 60; most x positions are sideMargin plus a dp offset.
     */
    private int sideMargin;
    /**
     * Copy of topHeight; most y positions are topOffset plus a dp offset.
     */
    private int topOffset;
    MultiLayerImageView.ImageOriginRectLayer backgroundLayer;
    MultiLayerImageView.ImageLayer bottomLayer;
    private MultiLayerImageView.ImageLayer cardLayer;
    MultiLayerImageView.ImageLayer bottomGlow;
    private MultiLayerImageView.ImageLayer rightBubble;
    private MultiLayerImageView.ImageLayer leftBubble;
    private MultiLayerImageView.ImageLayer ringLayer;
    MultiLayerImageView.ImageLayer topGlow;
    private MultiLayerImageView.ImageMatrixRectLayer flipLayer;
    private MultiLayerImageView.ImageMatrixRectLayer rotatingLayer;
    private MultiLayerImageView.ImageLayer sparkle1;
    private MultiLayerImageView.ImageLayer sparkle2;
    private MultiLayerImageView.ImageLayer sparkle3;
    private MultiLayerImageView.ImageLayer sparkle4;
    private MultiLayerImageView.ImageLayer sparkle5;
    /**
     * The root set, held so onDestroyView can hand it to cancelAnimator.
     */
    private Animator animator;
    View rootView;
    /**
     * Y of the card's bottom edge, 360 dp below topOffset; the strip, background and paper are
     * anchored to it, and BackgroundLayerUpdateListener divides by it.
     */
    int cardBottom;
    /**
     * Posted 600 ms after the last flip; listener is checked when it runs because onDestroyView
     * sets it to null.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public final void run() {
            if (listener != null) {
                listener.onNextPage();
            }
        }
    };

    /**
     * onCreateView reads EXTRA_TOP_HEIGHT from these arguments; a missing key reads as 0, which
     * puts the whole layout at the top of the view.
     */
    public static TourIntroFragment newInstance(Bundle bundle) {
        TourIntroFragment tourIntroFragment = new TourIntroFragment();
        tourIntroFragment.setArguments(bundle);
        return tourIntroFragment;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement FinishListener is tolerated: the failed cast is
        // swallowed and listener is left as it was.
        try {
            this.listener = (FinishListener) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tour_intro, null);
        // Must be read before any layer is placed, since topOffset and cardBottom derive from it.
        topHeight = getArguments().getInt("EXTRA_TOP_HEIGHT");
        layerView = (MultiLayerImageView) rootView.findViewById(R.id.viewTourMain);
        // -1 is MATCH_PARENT, so the layer view fills its frame in both directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layerView.setLayoutParams(layoutParams);
        Context context = getContext();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        int contentWidth = DisplayUtils.getDimensionPixelSize(context, R.dimen.defaultEdge);
        sideMargin = (screenWidth - contentWidth) / 2;
        topOffset = topHeight;
        cardBottom = topOffset + DisplayUtils.dpToPx(context, 360);
        // Gap of 5 dp that keeps the paper just above the card's bottom edge.
        int edgeOffset = DisplayUtils.dpToPx(context, 5);
        Bitmap cardBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_card);
        int cardLeft = sideMargin + DisplayUtils.dpToPx(context, 29);
        int cardTop = cardBottom;
        int cardWidth = DisplayUtils.dpToPx(context, 268);
        // The card rect is only 5 dp tall and starts at cardBottom, hanging below the edge the
        // other layers share.
        int cardHeight = DisplayUtils.dpToPx(context, 5);
        cardLayer = new MultiLayerImageView.ImageLayer(new Rect(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight), cardBitmap, 0);
        // Pivot at half the width, so scaling grows the card outward from its centre.
        cardLayer.setPivotX(cardWidth / 2);
        // Starts invisible at scale 0; createAlphaAnimator later takes it to 1.
        cardLayer.setScale(0.0f);
        layerView.addLayer(cardLayer);
        Bitmap bottomBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_card_bottom);
        int bottomLeft = sideMargin + DisplayUtils.dpToPx(context, 39);
        int bottomWidth = DisplayUtils.dpToPx(context, 248);
        int bottomHeight = DisplayUtils.dpToPx(context, 29);
        // The strip sits directly above cardBottom at its full 29 dp, but clip and height are
        // zeroed so nothing shows until BottomLayerUpdateListener grows them back.
        int bottomTop = cardBottom - bottomHeight;
        bottomLayer = new MultiLayerImageView.ImageLayer(new Rect(bottomLeft, bottomTop, bottomLeft + bottomWidth, bottomTop + bottomHeight), bottomBitmap, 255);
        bottomLayer.setClipRange(0, bottomHeight);
        bottomLayer.setClipHeight(0);
        bottomLayer.setHeight(0);
        layerView.addLayer(bottomLayer);
        Bitmap backgroundBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_card_bg);
        // The background spans the full width down to cardBottom; moving its top to cardBottom
        // leaves it empty until backgroundAnimator moves the top toward 0.
        backgroundLayer = new MultiLayerImageView.ImageOriginRectLayer(new Rect(0, 0, screenWidth, cardBottom), backgroundBitmap, 255);
        backgroundLayer.setTop(cardBottom);
        layerView.addLayer(backgroundLayer);
        Bitmap paperBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_paper);
        int paperWidth = DisplayUtils.dpToPx(context, 130);
        int paperHeight = DisplayUtils.dpToPx(context, 217);
        // Centred on the full screen width, not on the content area used by the other layers.
        int paperLeft = 0 + ((screenWidth - paperWidth) / 2);
        int paperTop = topOffset + DisplayUtils.dpToPx(context, 109);
        rotatingLayer = new MultiLayerImageView.ImageMatrixRectLayer(new Rect(paperLeft, paperTop, paperLeft + paperWidth, paperTop + paperHeight), paperBitmap, 255);
        // Top and bottom meet at the same y, so the paper starts with zero height and
        // RotatingLayerUpdateListener opens it upward.
        rotatingLayer.setTop(cardBottom - edgeOffset);
        rotatingLayer.setBottom(cardBottom - edgeOffset);
        layerView.addLayer(rotatingLayer);
        Bitmap paperTopBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_paper_top);
        // Shares the paper's rect but starts transparent and edge-on at -90 degrees; the first
        // flip's show step turns it to 0 and makes it opaque.
        flipLayer = new MultiLayerImageView.ImageMatrixRectLayer(new Rect(paperLeft, paperTop, paperLeft + paperWidth, paperTop + paperHeight), paperTopBitmap, 0);
        flipLayer.setRotation(-90);
        layerView.addLayer(flipLayer);
        Bitmap starBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_star);
        int starLeft = sideMargin + DisplayUtils.dpToPx(context, 262);
        int starTop = topOffset + DisplayUtils.dpToPx(context, 18);
        int starWidth = DisplayUtils.dpToPx(context, 43);
        int starHeight = DisplayUtils.dpToPx(context, 43);
        // Star, left bubble and right bubble all start at alpha 0 and are faded in to 255 by the
        // bubble set.
        ringLayer = new MultiLayerImageView.ImageLayer(new Rect(starLeft, starTop, starLeft + starWidth, starTop + starHeight), starBitmap, 0);
        layerView.addLayer(ringLayer);
        Bitmap leftBubbleBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_oval);
        int leftBubbleLeft = sideMargin + DisplayUtils.dpToPx(context, 16);
        int leftBubbleTop = topOffset + DisplayUtils.dpToPx(context, 57);
        int leftBubbleWidth = DisplayUtils.dpToPx(context, 46);
        int leftBubbleHeight = DisplayUtils.dpToPx(context, 26);
        leftBubble = new MultiLayerImageView.ImageLayer(new Rect(leftBubbleLeft, leftBubbleTop, leftBubbleLeft + leftBubbleWidth, leftBubbleTop + leftBubbleHeight), leftBubbleBitmap, 0);
        layerView.addLayer(leftBubble);
        Bitmap rightBubbleBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_oval);
        int rightBubbleLeft = sideMargin + DisplayUtils.dpToPx(context, 292);
        int rightBubbleTop = topOffset + DisplayUtils.dpToPx(context, 112);
        int rightBubbleWidth = DisplayUtils.dpToPx(context, 19);
        int rightBubbleHeight = DisplayUtils.dpToPx(context, 11);
        rightBubble = new MultiLayerImageView.ImageLayer(new Rect(rightBubbleLeft, rightBubbleTop, rightBubbleLeft + rightBubbleWidth, rightBubbleTop + rightBubbleHeight), rightBubbleBitmap, 0);
        layerView.addLayer(rightBubble);
        Bitmap sparkle5Bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.sparkle);
        int sparkle5Left = sideMargin + DisplayUtils.dpToPx(context, 51);
        int sparkle5Top = topOffset + DisplayUtils.dpToPx(context, 6);
        int sparkle5Size = DisplayUtils.dpToPx(context, 8);
        // Each sparkle's starting alpha (30, 110, 140, 100, 86) is also the low point its endless
        // twinkle returns to.
        sparkle5 = new MultiLayerImageView.ImageLayer(new Rect(sparkle5Left, sparkle5Top, sparkle5Left + sparkle5Size, sparkle5Top + sparkle5Size), sparkle5Bitmap, 30);
        layerView.addLayer(sparkle5);
        Bitmap sparkle4Bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.sparkle);
        int sparkle4Left = sideMargin + DisplayUtils.dpToPx(context, 226);
        int sparkle4Top = topOffset + DisplayUtils.dpToPx(context, 22);
        int sparkle4Size = DisplayUtils.dpToPx(context, 11);
        sparkle4 = new MultiLayerImageView.ImageLayer(new Rect(sparkle4Left, sparkle4Top, sparkle4Left + sparkle4Size, sparkle4Top + sparkle4Size), sparkle4Bitmap, 110);
        layerView.addLayer(sparkle4);
        Bitmap sparkle3Bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.sparkle);
        int sparkle3Left = sideMargin + DisplayUtils.dpToPx(context, 91);
        int sparkle3Top = topOffset + DisplayUtils.dpToPx(context, 60);
        int sparkle3Size = DisplayUtils.dpToPx(context, 5);
        sparkle3 = new MultiLayerImageView.ImageLayer(new Rect(sparkle3Left, sparkle3Top, sparkle3Left + sparkle3Size, sparkle3Top + sparkle3Size), sparkle3Bitmap, 140);
        layerView.addLayer(sparkle3);
        Bitmap sparkle2Bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.sparkle);
        int sparkle2Left = sideMargin + DisplayUtils.dpToPx(context, 305);
        int sparkle2Top = topOffset + DisplayUtils.dpToPx(context, 83);
        int sparkle2Size = DisplayUtils.dpToPx(context, 4);
        sparkle2 = new MultiLayerImageView.ImageLayer(new Rect(sparkle2Left, sparkle2Top, sparkle2Left + sparkle2Size, sparkle2Top + sparkle2Size), sparkle2Bitmap, 100);
        layerView.addLayer(sparkle2);
        Bitmap sparkle1Bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.sparkle);
        int sparkle1Left = sideMargin + DisplayUtils.dpToPx(context, 26);
        int sparkle1Top = topOffset + DisplayUtils.dpToPx(context, 115);
        int sparkle1Size = DisplayUtils.dpToPx(context, 8);
        sparkle1 = new MultiLayerImageView.ImageLayer(new Rect(sparkle1Left, sparkle1Top, sparkle1Left + sparkle1Size, sparkle1Top + sparkle1Size), sparkle1Bitmap, 86);
        layerView.addLayer(sparkle1);
        Bitmap topGlowBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_glow_top);
        int glowWidth = DisplayUtils.dpToPx(context, 65);
        int glowHeight = DisplayUtils.dpToPx(context, 65);
        // Centred within the content area, with its top at 0.
        int topGlowLeft = sideMargin + ((contentWidth - glowWidth) / 2);
        topGlow = new MultiLayerImageView.ImageLayer(new Rect(topGlowLeft, 0, topGlowLeft + glowWidth, glowHeight), topGlowBitmap, 0);
        layerView.addLayer(topGlow);
        Bitmap bottomGlowBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_glow_bottom);
        int bottomGlowLeft = sideMargin + ((contentWidth - glowWidth) / 2);
        int bottomGlowWidth = DisplayUtils.dpToPx(context, 65);
        // Height is 8 dp plus topOffset, and placing it at topGlow's top minus that height puts
        // the whole layer above topGlow, off the top edge.
        int bottomGlowHeight = DisplayUtils.dpToPx(context, 8) + topOffset;
        int bottomGlowTop = topGlow.getTop() - bottomGlowHeight;
        bottomGlow = new MultiLayerImageView.ImageLayer(new Rect(bottomGlowLeft, bottomGlowTop, bottomGlowLeft + bottomGlowWidth, bottomGlowTop + bottomGlowHeight), bottomGlowBitmap, 0);
        // Clip equals the full height, so the entire bitmap is drawn once it slides into view.
        bottomGlow.setClipHeight(bottomGlowHeight);
        layerView.addLayer(bottomGlow);
        final TourIntroFragment tourIntroFragment = this;
        // Everything below runs once, after layerView has been laid out, and builds and starts the
        // whole sequence.
        ViewUtils.runAfterLayout(layerView, new Runnable() {
            @Override
            public final void run() {
                FragmentActivity activity = getActivity();
                // Lift of 5 dp, matching edgeOffset, so the paper animation starts exactly where
                // the paper layer was placed.
                int liftOffset = DisplayUtils.dpToPx(tourIntroFragment.getActivity(), 5);
                AnimatorSet animatorSet = new AnimatorSet();
                // Every child, including the sparkles, waits 600 ms after start.
                animatorSet.setStartDelay(600);
                // Card scale 0 to 1 over 200 ms and card alpha 0 to 126, run together as the first
                // step of the chain.
                Animator cardAlphaAnimator = createAlphaAnimator(layerView, cardLayer, reboundInterpolator, 0f, 1.0f);
                Animator cardColorAnimator = createColorAnimator(layerView, cardLayer, 200, reboundInterpolator, 0, 126);
                Animator cardAnimator = playTogether(cardAlphaAnimator, cardColorAnimator);
                int bottomRise = DisplayUtils.dpToPx(getContext(), 29);
                // Subtracting the rise here makes the listener's formula start at the strip's
                // current top: bottomStart + bottomRise = getTop().
                int bottomStart = bottomLayer.getTop() - bottomRise;
                ValueAnimator bottomAnimator = ValueAnimator.ofFloat(0.0f, bottomRise);
                bottomAnimator.setDuration(500).setInterpolator(reboundInterpolator);
                bottomAnimator.addUpdateListener(new BottomLayerUpdateListener(tourIntroFragment, bottomStart, bottomRise));
                bottomAnimator.addListener(new AnimatorCleanupListener(bottomAnimator));
                // Read once, so every frame scales this fixed full width rather than the already
                // narrowed one.
                int originWidth = backgroundLayer.getOriginWidth();
                // Top runs from cardBottom to 0, so the listener's ratio value / cardBottom goes
                // from 1 to 0.
                ValueAnimator backgroundAnimator = ValueAnimator.ofInt(cardBottom, 0);
                backgroundAnimator.addUpdateListener(new BackgroundLayerUpdateListener(tourIntroFragment, originWidth));
                backgroundAnimator.setInterpolator(reboundInterpolator);
                backgroundAnimator.setDuration(600);
                int paperTarget = topOffset + DisplayUtils.dpToPx(activity, 99);
                int paperDistance = DisplayUtils.dpToPx(activity, 217);
                MultiLayerImageView.ImageMatrixRectLayer imageMatrixRectLayer = rotatingLayer;
                int paperStart = cardBottom - liftOffset;
                // Three keyframes: up from paperStart by paperDistance, then on to paperTarget,
                // shaped by the overshoot interpolator.
                ValueAnimator paperAnimator = ValueAnimator.ofInt(paperStart, paperStart - paperDistance, paperTarget);
                paperAnimator.setDuration(600);
                paperAnimator.setInterpolator(overshootInterpolator);
                // paperStart becomes the listener's limitY and paperDistance its distance, so the
                // first leg down to paperStart - paperDistance stays in its cropping branch.
                paperAnimator.addUpdateListener(new RotatingLayerUpdateListener(tourIntroFragment, imageMatrixRectLayer, paperStart, paperDistance));
                // The sparkle loops start with the set itself, while the main chain below runs
                // card, strip, background, paper one after another.
                animatorSet.playTogether(createSparkleAnimators(sparkle1, sparkle2, sparkle5, sparkle3, sparkle4));
                animatorSet.playSequentially(cardAnimator, bottomAnimator, backgroundAnimator, paperAnimator);
                // The top glow slides to y = bottomGlow height while the bottom glow slides to y
                // 0, so when both end the top glow starts where the bottom glow's span ends.
                int glowTarget = bottomGlow.getHeight();
                ValueAnimator topGlowAnimator = ValueAnimator.ofFloat(topGlow.getTop(), glowTarget);
                topGlowAnimator.setDuration(600).setInterpolator(reboundInterpolator);
                topGlowAnimator.addUpdateListener(new TopGlowUpdateListener(tourIntroFragment));
                ValueAnimator bottomGlowAnimator = ValueAnimator.ofFloat(bottomGlow.getTop(), 0.0f);
                bottomGlowAnimator.setDuration(600).setInterpolator(reboundInterpolator);
                bottomGlowAnimator.addUpdateListener(new BottomGlowUpdateListener(tourIntroFragment));
                // Glow alpha 0 to 255 over 200 ms, applied to both glows by AlphaUpdateListener.
                ValueAnimator glowAlphaAnimator = ValueAnimator.ofInt(0, 255);
                glowAlphaAnimator.setDuration(200).setInterpolator(tourInterpolator);
                glowAlphaAnimator.addUpdateListener(new AlphaUpdateListener(tourIntroFragment));
                // The glow group starts when the strip finishes, alongside the background sweep.
                animatorSet.play(playTogether(bottomGlowAnimator, topGlowAnimator, glowAlphaAnimator)).after(bottomAnimator);
                AnimatorSet bubbleSet = new AnimatorSet();
                // Bubbles slide to x 87 dp and 142 dp and the star to x 0 over one second, each
                // keeping its top; start x is read when the animator is built.
                Animator leftBubbleEnter = createLeftAnimator(layerView, leftBubble, 1000, reboundInterpolator, DisplayUtils.dpToPxFloat(tourIntroFragment.getContext(), 87.0f), leftBubble.getTop());
                Animator rightBubbleEnter = createLeftAnimator(layerView, rightBubble, 1000, reboundInterpolator, DisplayUtils.dpToPxFloat(tourIntroFragment.getContext(), 142.0f), rightBubble.getTop());
                Animator ringEnter = createLeftAnimator(layerView, ringLayer, 1000, reboundInterpolator, 0.0f, ringLayer.getTop());
                // Each fade starts from the layer's current alpha, which onCreateView set to 0.
                ValueAnimator leftBubbleAlpha = createLayerAlphaAnimator(leftBubble, 1000, leftBubble.getAlpha(), 255);
                ValueAnimator rightBubbleAlpha = createLayerAlphaAnimator(rightBubble, 1000, rightBubble.getAlpha(), 255);
                ValueAnimator ringAlpha = createLayerAlphaAnimator(ringLayer, 1000, ringLayer.getAlpha(), 255);
                // Slow 8 s linear drifts, 200 px right and 130 px left; these offsets are raw
                // pixels, not dp.
                Animator leftBubbleDrift = createTopAnimator(layerView, leftBubble, 8000, linearInterpolator, leftBubble.getLeft(), leftBubble.getLeft() + 200);
                Animator rightBubbleDrift = createTopAnimator(layerView, rightBubble, 8000, linearInterpolator, rightBubble.getLeft(), rightBubble.getLeft() - 130);
                bubbleSet.playTogether(leftBubbleEnter, rightBubbleEnter, ringEnter, leftBubbleAlpha, rightBubbleAlpha, ringAlpha);
                // Each drift waits only for its own bubble's slide-in, not for the whole bubble
                // group.
                bubbleSet.play(leftBubbleDrift).after(leftBubbleEnter);
                bubbleSet.play(rightBubbleDrift).after(rightBubbleEnter);
                // The bubble group, like the glows, begins when the strip finishes.
                animatorSet.play(bubbleSet).after(bottomAnimator);
                // Faces shown in turn by the three flips: top, back, then shadow.
                Bitmap flipTopBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_paper_top);
                Bitmap flipBackBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_paper_back);
                Bitmap flipShadowBitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.tour_paper_shadow);
                // The two paper layers alternate: each flip turns one layer away and the other in
                // with a new bitmap, so the face shown last is the shadow on flipLayer.
                Animator firstFlip = createFlipAnimator(rotatingLayer, flipLayer, flipTopBitmap);
                Animator secondFlip = createFlipAnimator(flipLayer, rotatingLayer, flipBackBitmap);
                Animator thirdFlip = createFlipAnimator(rotatingLayer, flipLayer, flipShadowBitmap);
                // Flips run in strict order after the paper settles, each adding its own 350 ms
                // delay.
                animatorSet.play(firstFlip).after(paperAnimator);
                animatorSet.play(secondFlip).after(firstFlip);
                animatorSet.play(thirdFlip).after(secondFlip);
                // Only the last flip carries the finish listener, so the page advances 600 ms
                // after the whole sequence.
                thirdFlip.addListener(new FinishAnimatorListener(tourIntroFragment));
                // Kept so onDestroyView can stop the sequence.
                animator = animatorSet;
                animatorSet.start();
            }
        });
        return rootView;
    }

    /**
     * Widens the layer from its pivot as the value goes from to 1 (0 is not drawn).
     */
    private Animator createAlphaAnimator(final MultiLayerImageView layerView, final MultiLayerImageView.ImageLayer layer, TimeInterpolator interpolator, float from, float to) {
        // Despite the name this animates scale, not alpha; the layerView parameter shadows the
        // field.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                layer.setScale((Float) valueAnimator.getAnimatedValue());
                layerView.notifyUpdate();
            }
        });
        // Duration is fixed at 200 ms whatever the caller passes elsewhere.
        animator.setDuration(200);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Brings the layer's colour up to the given opacity (0 to 255).
     */
    private Animator createColorAnimator(MultiLayerImageView layerView, MultiLayerImageView.ImageLayer layer, int duration, TimeInterpolator interpolator, int from, int to) {
        ValueAnimator animator = createLayerAlphaAnimator(layer, duration, from, to);
        // Replaces the decelerate interpolator that createLayerAlphaAnimator sets.
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Slides the layer sideways from where it is to left, at the given top.
     */
    private Animator createLeftAnimator(final MultiLayerImageView layerView, final MultiLayerImageView.ImageLayer layer, int duration, TimeInterpolator interpolator, float left, final int top) {
        // Start x is taken when the animator is built, not when it starts, so later moves before
        // it runs are ignored.
        ValueAnimator animator = ValueAnimator.ofFloat(layer.getLeft(), left);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // intValue truncates the float x toward zero.
                layer.moveTo(((Float) valueAnimator.getAnimatedValue()).intValue(), top);
                layerView.notifyUpdate();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Drifts the layer along its row from one left edge to another, keeping its top.
     */
    private Animator createTopAnimator(final MultiLayerImageView layerView, final MultiLayerImageView.ImageLayer layer, int duration, TimeInterpolator interpolator, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Top is re-read each frame, so the layer keeps any vertical position other
                // animators gave it.
                layer.moveTo((Integer) valueAnimator.getAnimatedValue(), layer.getTop());
                layerView.notifyUpdate();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Uses exactly the first five layers; fewer than five throws ArrayIndexOutOfBoundsException,
     * and extras are ignored.
     */
    private Animator[] createSparkleAnimators(MultiLayerImageView.Layer... layerArr) {
        Animator[] animatorArr = new Animator[5];
        for (int i = 0; i < 5; i++) {
            MultiLayerImageView.Layer layer = layerArr[i];
            // Duration is random in [1000, 1500) ms so the sparkles drift out of phase; keyframes
            // alpha, 255, alpha make each cycle end where the next begins.
            ValueAnimator alphaAnimator = createLayerAlphaAnimator(layer, (int) ((Math.random() * 500.0d) + 1000.0d), layer.getAlpha(), 255, layer.getAlpha());
            // -1 is ValueAnimator.INFINITE, so these loops only stop when the set is stopped.
            alphaAnimator.setRepeatCount(-1);
            alphaAnimator.setRepeatMode(1);
            animatorArr[i] = alphaAnimator;
        }
        return animatorArr;
    }

    private ValueAnimator createLayerAlphaAnimator(final MultiLayerImageView.Layer layer, int duration, int... values) {
        // The values are keyframes, so two give a plain fade and three a fade up and back.
        ValueAnimator ofInt = ValueAnimator.ofInt(values);
        ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                layer.setAlpha(((Integer) valueAnimator.getAnimatedValue()).intValue());
                layerView.notifyUpdate();
            }
        });
        ofInt.setDuration(duration);
        // Default easing; callers may replace it afterwards, as createColorAnimator does.
        ofInt.setInterpolator(decelerateInterpolator);
        return ofInt;
    }

    /**
     * One flip: outgoing turns from 0 to 90 degrees and is hidden, then incoming turns from -90 to
     * 0 showing the given bitmap; the pair forms a sequential set.
     */
    private Animator createFlipAnimator(final MultiLayerImageView.ImageMatrixRectLayer outgoingLayer, final MultiLayerImageView.ImageMatrixRectLayer incomingLayer, final Bitmap bitmap) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Fast 80 ms linear quarter turn of the outgoing layer.
        final ValueAnimator hideAnimator = ValueAnimator.ofInt(0, 90);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                outgoingLayer.setRotation(((Integer) valueAnimator.getAnimatedValue()).intValue());
                layerView.notifyUpdate();
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                hideAnimator.removeAllListeners();
                hideAnimator.removeAllUpdateListeners();
                // Alpha 0 at the end keeps the edge-on outgoing layer from being drawn under the
                // incoming one.
                outgoingLayer.setAlpha(0);
                layerView.notifyUpdate();
            }
        });
        hideAnimator.setInterpolator(new LinearInterpolator());
        hideAnimator.setDuration(80);
        // Incoming quarter turn over 450 ms with PulseInterpolator, which overshoots past flat
        // before settling.
        final ValueAnimator showAnimator = ValueAnimator.ofInt(-90, 0);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                incomingLayer.setRotation(((Integer) valueAnimator.getAnimatedValue()).intValue());
                layerView.notifyUpdate();
            }
        });
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                // Bitmap and full alpha are set at start, so the incoming layer shows its new face
                // from the first frame of its turn.
                incomingLayer.setBitmap(bitmap);
                incomingLayer.setAlpha(255);
                layerView.notifyUpdate();
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                // Both steps drop their own listeners after one run, so each flip animator works
                // only once.
                showAnimator.removeAllListeners();
                showAnimator.removeAllUpdateListeners();
            }
        });
        showAnimator.setDuration(450);
        showAnimator.setInterpolator(new PulseInterpolator());
        animatorSet.playSequentially(hideAnimator, showAnimator);
        // Each flip waits 350 ms after the one before it ends.
        animatorSet.setStartDelay(350);
        return animatorSet;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The set is stopped before the layers are removed, so no later update writes to a removed
        // layer.
        cancelAnimator(this.animator);
        if (layerView != null) {
            layerView.removeAllLayers();
        }
        // Removing the pending post ensures the listener is not told to advance after the view is
        // gone; rootView is set in onCreateView.
        this.rootView.removeCallbacks(this.finishRunnable);
        this.listener = null;
    }

    public static final class PulseInterpolator implements TimeInterpolator {
        @Override
        public final float getInterpolation(float f) {
            // First half rises as (2f)^2, from 0 to 1 at f 0.5; second half is 1 + 0.2 sin((f -
            // 0.5) * 4π), e.g. 1.2 at 0.625, 0.8 at 0.875, 1 at f 1, so a -90 to 0 turn swings to
            // +18 degrees and back.
            return f < 0.5 ? (float) Math.pow(2.0f * f, 2.0) : (float) (Math.sin((f - 0.5) * 4.0 * 3.141592653589793) * 0.2 + 1.0);
        }
    }
}
