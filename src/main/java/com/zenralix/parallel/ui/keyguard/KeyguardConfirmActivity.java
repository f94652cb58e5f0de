/*
 * Gates entry to a locked app behind either a drawn pattern or a fingerprint, shown as two pages
 * of a ViewSwitcher with the pattern page at index 0. onCreate reads the stored pattern string,
 * starts an ad load and registers a fingerprint callback. It finishes at once when no pattern is
 * stored. Otherwise the result stays RESULT_CANCELED until a pattern match or a fingerprint
 * success sets RESULT_OK and finishes. Pattern and fingerprint outcomes both go through
 * showMessage, whose fade-out end runs a follow-up that usually posts resetPatternRunnable to
 * restore the default prompts. When an ad arrives, onLoaded2 binds it and flies bitmap copies of
 * the app icon and title into their small slots before revealing the ad.
 */
package com.zenralix.parallel.ui.keyguard;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.FingerprintHelper;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.service.KeyguardService;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ImageViewEx;
import com.zenralix.parallel.widgets.PatternUtils;
import com.zenralix.parallel.widgets.PatternView;

import java.util.List;

/**
 * The activity is itself the listener for the switch buttons, the ad request and the pattern view,
 * so all of those callbacks land on this one instance.
 */
public final class KeyguardConfirmActivity extends LBEActivity implements View.OnClickListener,
        AdLoadCallback, PatternView.OnPatternListener {
    private TextView titleView;
    private TextView messageView;

    /**
     * Prebuilt prompts: white for the enter hint and the fingerprint hint, red for a wrong
     * pattern. resetPatternRunnable puts the white ones back.
     */
    private SpannableString enterMessage;
    private SpannableString errorMessage;
    private SpannableString defaultMessage;

    private PatternView patternView;
    private PlacementLoader adPlacement;
    private LoadRequest.Builder adRequest;
    private NativeAd nativeAd;
    /**
     * The stored pattern string, compared with PatternUtils.patternToString of each drawing. It is
     * empty when no lock is set.
     */
    private String lockKey;

    /**
     * True between onPatternStart and onPatternDetected. It lets the wrong-pattern follow-up skip
     * its reset while the user is already drawing again.
     */
    private boolean patternInProgress;

    private View patternSwitchView;
    private View fingerprintSwitchView;
    ViewSwitcher switcher;
    private FingerprintManager fingerprintManager;
    /**
     * Set to true when onAuthenticationError receives 7. onCreate checks it before opening the
     * fingerprint page.
     */
    boolean fingerprintAuthenticated;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyguard_confirm);
        switcher = (ViewSwitcher) findViewById(R.id.keyguard_switcher);
        titleView = (TextView) findViewById(R.id.keyguard_title);
        patternView = (PatternView) findViewById(R.id.pattern_view);
        patternSwitchView = findViewById(R.id.pattern_switch);
        messageView = (TextView) findViewById(R.id.fingerprint_message);
        fingerprintSwitchView = findViewById(R.id.fingerprint_switch);
        fingerprintSwitchView.setOnClickListener(this);
        patternSwitchView.setOnClickListener(this);
        enterMessage = createColoredMessage(getString(R.string.pattern_enter), Color.WHITE);
        errorMessage = createColoredMessage(getString(R.string.pattern_wrong), Color.RED);
        defaultMessage = createColoredMessage(getString(R.string.fingerprint_unlock_hint), Color.WHITE);

        // Kept for matching in onPatternDetected. The emptiness check further down reads the
        // preference again rather than using this field.
        lockKey = ConfigPreferences.getInstance().getString(
                "app_lock_key", "");

        patternView.setOnPatternListener(this);
        // The placement loads only when shouldLoad allows it. Results come back through onLoaded2
        // on this activity.
        adPlacement = new PlacementLoader(getApplicationContext(), 19);
        adRequest = new LoadRequest.Builder();
        adRequest.setAdListener(this);
        if (adPlacement.shouldLoad()) {
            adPlacement.load(adRequest.build());
        }
        // The manager is created only when fingerprint unlock is enabled, supported and available.
        // onResume and onPause repeat the same check before using it.
        if (isFingerprintAvailable()) {
            fingerprintManager = new FingerprintManager(getApplicationContext());
            fingerprintManager.setCallback(fingerprintCallback);
        }
        // With no stored pattern there is nothing to confirm, so the activity finishes with the
        // default result. Otherwise it opens on the fingerprint page without animation when
        // fingerprint can be used, or hides the switch to that page.
        if (!TextUtils.isEmpty(ConfigPreferences.getInstance().getString("app_lock_key", ""))) {
            if (isFingerprintAvailable()) {
                if (!fingerprintAuthenticated) {
                    showFingerprintView(false);
                }
            } else {
                fingerprintSwitchView.setVisibility(View.INVISIBLE);
            }
            // The result stays canceled unless a successful unlock overwrites it with RESULT_OK.
            setResult(RESULT_CANCELED);
        } else {
            finish();
        }
    }

    /**
     * All three conditions must hold: the user setting, the ad policy's device check and the
     * helper's availability.
     */
    private boolean isFingerprintAvailable() {
        return ConfigPreferences.getInstance().getBooleanWithDefault("fingerprint_switcher")
                && AdManager.AdPolicy.isFingerprintSupported(this)
                && FingerprintHelper.getInstance(this).isAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFingerprintAvailable()) {
            // Listening starts 500 ms after resume through hideMessageRunnable. onPause removes
            // that post, so a pause within the delay never starts listening.
            messageView.postDelayed(hideMessageRunnable, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFingerprintAvailable()) {
            // Cancels a start still waiting from onResume and stops listening until the next
            // resume.
            messageView.removeCallbacks(hideMessageRunnable);
            fingerprintManager.stopListening();
        }
    }

    public static Intent createIntent(final Context context) {
        final Intent intent = new Intent();
        intent.setClass(context, KeyguardConfirmActivity.class);
        return intent;
    }

    /**
     * Wraps the whole text, from 0 to its length, in one color span. An empty text gets a
     * zero-length span.
     */
    protected static SpannableString createColoredMessage(final CharSequence pMessage,
                                                          final int pColor) {
        final SpannableString message = new SpannableString(pMessage);
        message.setSpan(new ForegroundColorSpan(pColor), 0, message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return message;
    }

    /**
     * super is not called, so the activity is not finished. The home screen is launched in a new
     * task instead, and the result stays canceled.
     */
    @Override
    public void onBackPressed() {
        final Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Writes the text into whichever view the current page shows: the title on child 0, the
     * fingerprint message otherwise. It then fades that view out. The after runnable runs when the
     * fade ends, which is how callers chain the prompt reset.
     */
    private void showMessage(CharSequence message, final Runnable after) {
        Animation fadeOut = AnimationUtils.loadAnimation(
                this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (after != null) {
                    after.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        TextView view;
        if (switcher.getDisplayedChild() == 0) {
            view = titleView;
        } else {
            view = messageView;
        }
        view.setText(message);
        // Clears any earlier fade on the same view before starting the new one.
        view.clearAnimation();
        view.startAnimation(fadeOut);
    }

    @Override
    public void onPatternStart() {
        // Replaces any queued reset with one that runs on the next pass of the message queue, and
        // marks a drawing as in progress.
        cancelResetPattern();
        scheduleResetPattern();
        patternInProgress = true;
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        patternInProgress = false;
        // TextUtils.equals compares the encoded drawing with lockKey. A match calls
        // KeyguardService.requestLock, freezes the view, sets RESULT_OK and finishes with a fade.
        boolean isValid = TextUtils.equals(PatternUtils.patternToString(pattern), lockKey);
        if (isValid) {
            KeyguardService.requestLock(this, null, false);
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            patternView.setInputEnabled(false);
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            // After the red message fades, the pattern resets only if the user has not already
            // begun a new one.
            showMessage(errorMessage, new Runnable() {
                @Override
                public void run() {
                    if (!patternInProgress) {
                        scheduleResetPattern();
                    }
                }
            });
        }
        // Every attempt, right or wrong, is logged with value success or fail.
        Analytics.logEvent("event_launch_app_lock_unlock", new Pair[]{new Pair<String, String>("value", isValid ?
                "success" : "fail")});
    }

    /**
     * When run, it starts fingerprint listening. onResume posts it and onPause removes it.
     */
    private Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
            fingerprintManager.startListening();
        }
    };
    /**
     * Fingerprint failure limits. Failures 3 and 4 switch to the pattern page if the fingerprint
     * page is showing. From the 5th failure on, the follow-up does nothing, so neither the switch
     * nor the reset happens.
     */
    static final int MAX_WRONG_FINGERPRINT = 5;
    static final int MAX_WRONG_PATTERN = 3;
    /**
     * Counts fingerprint failures for the life of this activity. Nothing here resets it.
     */
    int failedAttempts = 0;
    private FingerprintManager.FingerprintCallback fingerprintCallback = new FingerprintManager.FingerprintCallback() {
        @Override
        public void onAuthenticationError(int fingerId, CharSequence pattern) {
            // Only error code 7 is handled: it sets fingerprintAuthenticated and shows the given
            // text in red. After the fade it resets the prompts and moves to the pattern page if
            // the fingerprint page is showing. Other codes are ignored.
            if (fingerId == 7) {
                fingerprintAuthenticated = true;
                SpannableString spannableString = createColoredMessage(pattern, Color.RED);
                cancelResetPattern();
                showMessage(spannableString, new Runnable() {
                    @Override
                    public void run() {
                        scheduleResetPattern();
                        if (switcher.getDisplayedChild() == 1) {
                            showPatternView();
                        }
                    }
                });
            }
        }

        @Override
        public void onAuthenticationHelp(CharSequence pattern) {
            // Help text from the sensor is shown in red, and the prompts reset after the fade.
            SpannableString spannableString = createColoredMessage(pattern, Color.RED);
            cancelResetPattern();
            showMessage(spannableString, new Runnable() {
                @Override
                public void run() {
                    scheduleResetPattern();
                }
            });
        }

        @Override
        public void onAuthenticationSucceeded() {
            // The same exit as a correct pattern, but without the analytics event.
            KeyguardService.requestLock(KeyguardConfirmActivity.this, null, false);
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        @Override
        public void onAuthenticationFailed() {
            failedAttempts++;
            SpannableString spannableString = createColoredMessage(getString(R.string.fingerprint_not_recognized), Color.RED);
            cancelResetPattern();
            showMessage(spannableString, new Runnable() {
                @Override
                public void run() {
                    if (failedAttempts < MAX_WRONG_FINGERPRINT) {
                        if (failedAttempts >= MAX_WRONG_PATTERN && switcher.getDisplayedChild() == 1) {
                            Analytics.logEvent("event_auto_switch_pattern");
                            showPatternView();
                        }
                        scheduleResetPattern();
                    }
                }
            });

        }
    };

    /**
     * With two children, showPrevious and showNext each toggle between the pages, because
     * ViewAnimator wraps the index. The difference lies only in the slide direction.
     */
    void showPatternView() {
        switcher.setInAnimation(this, R.anim.slide_in_left);
        switcher.setOutAnimation(this, R.anim.slide_out_right);
        switcher.showPrevious();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending reset, detaches this activity from the ad request and the
        // fingerprint manager, and destroys any bound ad.
        super.onDestroy();
        cancelResetPattern();
        adRequest.setAdListener((AdLoadCallback) null);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (fingerprintManager != null) {
            fingerprintManager.setCallback(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == patternSwitchView) {
            Analytics.logEvent("event_click_pattern_unlock");
            showPatternView();
        } else if (v == fingerprintSwitchView) {
            Analytics.logEvent("event_click_fingerprint_unlock");
            showFingerprintView(true);
        }
    }

    /**
     * Runs without animation from onCreate, so the screen opens directly on the fingerprint page.
     * It slides when the user taps the switch.
     */
    private void showFingerprintView(boolean anim) {
        if (anim) {
            switcher.setInAnimation(this, R.anim.slide_in_right);
            switcher.setOutAnimation(this, R.anim.slide_out_left);
        } else {
            switcher.setInAnimation(null);
            switcher.setOutAnimation(null);
        }
        switcher.showNext();
    }

    @Override
    public void onClick2(AdError2 adError2) {
    }

    /**
     * Returns the absolute screen coordinates of the view's top-left corner.
     */
    private static Point getScreenLocation(View source) {
        int[] loc = new int[2];
        source.getLocationOnScreen(loc);
        return new Point(loc[0], loc[1]);
    }

    @Override
    public void onLoaded2(List<NativeAd> list) {
        // Only the first ad of a non-empty list is used. Its impression marks the placement as
        // shown.
        if (list != null && !list.isEmpty()) {
            NativeAd nativeAd = list.get(0);
            nativeAd.addListener(new AdEventTracker2() {
                @Override
                public synchronized void onImpression(NativeAd nativeAd) {
                    super.onImpression(nativeAd);
                    if (adPlacement != null) {
                        adPlacement.markShown();
                    }
                }
            });
            final ViewGroup adContainer = (ViewGroup) findViewById(R.id.keyguard_ad_container);
            ViewGroup source = (ViewGroup) adContainer.getParent();
            ViewGroup.LayoutParams adLP = adContainer.getLayoutParams();
            final ImageViewEx iconView = (ImageViewEx) findViewById(R.id.keyguard_ad_icon);
            final TextView title = (TextView) findViewById(R.id.keyguard_ad_title);
            final TextView description = (TextView) findViewById(R.id.keyguard_ad_description);
            nativeAd.registerClick(adContainer);
            // The created view starts invisible. Only an EmptyNativeAd view is added here, placed
            // in the container's parent with the container's layout params.
            final View view = nativeAd.createView(this, adContainer);
            view.setVisibility(View.INVISIBLE);
            if (nativeAd instanceof EmptyNativeAd) {
                source.addView(view, adLP);
            }
            final View sourceTitle = findViewById(R.id.keyguard_app_title);
            final View targetTitle = findViewById(R.id.keyguard_app_title_small);
            final View sourceIcon = findViewById(R.id.keyguard_app_icon);
            final View targetIcon = findViewById(R.id.keyguard_app_icon_small);
            // The callback is registered before bindView, so an image set during binding still
            // triggers the flight.
            iconView.setOnImageSetCallback(new ImageViewEx.OnImageSetCallback() {
                @Override
                public void onImageSet(Drawable drawable) {
                    // Unregisters first, so a later image change does not start a second flight.
                    iconView.setOnImageSetCallback(null);
                    getScreenLocationAndFly(sourceIcon, targetIcon, new DecelerateInterpolator(), null);
                    // Only the title flight carries the listener. Both flights use the same 400 ms
                    // duration, so the title's start hides both originals and its end reveals the
                    // ad, the small targets and the container.
                    getScreenLocationAndFly(sourceTitle, targetTitle, new DecelerateInterpolator(), new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            sourceIcon.setVisibility(View.INVISIBLE);
                            sourceTitle.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            targetIcon.setVisibility(View.VISIBLE);
                            targetTitle.setVisibility(View.VISIBLE);
                            adContainer.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(KeyguardConfirmActivity.this, R.anim.fade_in);
                            view.startAnimation(anim);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            });
            nativeAd.bindView(this, new NativeAd.ViewHolder().setMediaView(iconView).setTitleView(title).setDescriptionView(description));
            this.nativeAd = nativeAd;
        }
    }

    // Flies a bitmap copy of sourceView onto targetView's position and size, then removes the copy.
    private void getScreenLocationAndFly(final View sourceView, final View targetView, Interpolator pInterpolator, final Animator.AnimatorListener listener) {
        final Point sourceLocation = getScreenLocation(sourceView);
        final ImageView copyImage = new ImageView(this);
        // The copy shows a snapshot of the source, so the real view can be hidden while the copy
        // moves.
        Bitmap bitmap = ViewUtils.captureView(sourceView, true);
        copyImage.setImageBitmap(bitmap);
        copyImage.setX(sourceLocation.x);
        copyImage.setY(sourceLocation.y);
        final ViewGroup.LayoutParams oldLayoutParams = sourceView.getLayoutParams();
        copyImage.setLayoutParams(new FrameLayout.LayoutParams(oldLayoutParams.width, oldLayoutParams.height));
        final ViewGroup overlay = (ViewGroup) findViewById(android.R.id.content);
        overlay.addView(copyImage);
        Point targetLocation = getScreenLocation(targetView);
        // Scale maps the source size onto the target size. Because scaling pivots on the center, x
        // and y are shifted by half the size lost. Example: a 200 px source and a 100 px target
        // give scaleX 0.5 and moveDx (200 - 100) * 0.5 = 50. x becomes target.x - 50, so the
        // scaled left edge lands on target.x.
        float scaleX = (float) targetView.getWidth() / sourceView.getWidth();
        float scaleY = (float) targetView.getHeight() / sourceView.getHeight();
        float moveDx = (sourceView.getWidth() - sourceView.getWidth() * scaleX) * 0.5f;
        float moveDy = (sourceView.getHeight() - sourceView.getHeight() * scaleY) * 0.5f;
        ViewPropertyAnimator animator = copyImage.animate();
        animator.x(targetLocation.x - moveDx)
                .y(targetLocation.y - moveDy);
        animator
                .scaleX(scaleX)
                .scaleY(scaleY);
        animator.setInterpolator(pInterpolator)
                .setDuration(400L);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onAnimationStart(animator);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removes the copy, then forwards the end to the caller's listener.
                overlay.removeView(copyImage);
                if (listener != null) {
                    listener.onAnimationEnd(animator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (listener != null) {
                    listener.onAnimationCancel(animator);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (listener != null) {
                    listener.onAnimationRepeat(animator);
                }
            }
        });
        animator.start();
    }

    /**
     * Clears the drawing and restores the white prompts on both the title and the fingerprint
     * message.
     */
    private Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            titleView.setText(enterMessage);
            messageView.setText(defaultMessage);
        }
    };

    final void cancelResetPattern() {
        patternView.removeCallbacks(resetPatternRunnable);
    }

    /**
     * Cancelling before posting keeps at most one reset queued. The delay of 0 runs it on the next
     * pass of the message queue.
     */
    final void scheduleResetPattern() {
        cancelResetPattern();
        patternView.postDelayed(resetPatternRunnable, 0L);
    }
}
