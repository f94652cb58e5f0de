/*
 * Shows one native ad inside a fragment, choosing a portrait or landscape layout and sizing the
 * cover from the value passed in as position. onCreateView finds the views and builds the sponsor
 * badges, then hands them to renderAd, which binds the ad, fills its texts and rating, registers
 * clicks and schedules the landscape rating/body rotation. rotateRunnable reschedules itself
 * through contentView after each swap, so onDestroyView must remove it and cancel slideAnimator.
 * onDestroy cancels the image loads collected in imageRequests and destroys the ad. Ad clicks come
 * back through onClick2, which reports "byClickAd" to the host's OperatingCallback.
 */
package com.zenralix.parallel.ui.ads.inapp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.FastOutSlowInEasing;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.FbNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.formats.ProducerNativeAd;
import com.zenralix.parallel.ads.formats.PsOfferAdFormat;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.ui.NotificationDummyActivity;
import com.zenralix.parallel.ui.operatingcenter.OperatingCallback;
import com.zenralix.parallel.utility.ScreenUtils;
import com.zenralix.parallel.utility.UiUtils;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.drawable.FixedSizeDrawable;
import com.zenralix.parallel.widgets.drawable.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays NativeAd
 */
public class InAppAdFragment extends BaseFragment implements NativeAd.NativeAdListener {

    private ImageView coverView;

    TextView bodyView;
    TextView sponsorView;

    /**
     * Set by newInstance and read by onCreateView as the pixel width that the cover image is sized
     * from.
     */
    private int position;

    private View choicesContainer;
    private RoundedImageView iconView;
    Button ctaButton;
    private RatingBar ratingBar;

    private TextView titleView;
    View ratingContainer;
    View contentView;

    private OperatingCallback operatingCallback;

    View slideTarget;
    Animator slideAnimator;
    /**
     * True only for app ads rendered in landscape; renderAd uses it to decide whether to start the
     * rating/body rotation.
     */
    private boolean isRatingAnimated = false;
    Interpolator fastOutSlowInInterpolator = new FastOutSlowInEasing();
    Interpolator reboundInterpolator = ReboundInterpolator.create();

    /**
     * Image loads started by renderAd, kept so onDestroy can cancel any still pending.
     */
    private List<ImageLoader.ImageContainer> imageRequests = new ArrayList<>();
    private NativeAd nativeAd;

    /**
     * Added as a listener on the ad alongside this fragment in renderAd.
     */
    private AdEventTracker2 adTracker = new AdEventTracker2();

    /**
     * Sponsor badge fixed at 13x10 dp, placed left of the sponsor text.
     */
    Drawable leftDrawable;
    private Drawable rightDrawable;

    /**
     * One swap step: the visible one of ratingContainer and bodyView slides down by slideTarget's
     * height and is hidden, then the other drops in from above. After both 300 ms halves end, the
     * step reposts itself 4000 ms later, so one cycle takes about 4.6 s.
     */
    Runnable rotateRunnable = new Runnable() {
        @Override public void run() {
            // Leaving here without reposting ends the loop once the fragment is detached or no
            // longer in landscape.
            if (!isAdded() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }

            // Cancels a running swap so two sets never move the same views at once.
            if (slideAnimator != null) {
                slideAnimator.cancel();
                slideAnimator = null;
            }
            int height = slideTarget.getHeight();

            final View code;
            final View bodyView;
            // The outgoing view ends INVISIBLE, not VISIBLE, so this test flips each run: the
            // first run moves the rating out and the body in, the next moves the body out and the
            // rating back in.
            if (ratingContainer.getVisibility() == View.VISIBLE) {
                code = ratingContainer;
                bodyView = InAppAdFragment.this.bodyView;
            } else {
                code = InAppAdFragment.this.bodyView;
                bodyView = ratingContainer;
            }

            AnimatorSet set = new AnimatorSet();
            // For a 120 px slideTarget the outgoing view moves from 0 to 120 px; the incoming one
            // goes from -120 to 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(code, View.TRANSLATION_Y, 0, height).setDuration(300);
            animator.setInterpolator(fastOutSlowInInterpolator);
            animator.addListener(new SimpleAnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    code.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animator animation) {
                    code.setVisibility(View.INVISIBLE);
                }
            });

            ObjectAnimator animator2 = ObjectAnimator.ofFloat(bodyView, View.TRANSLATION_Y, -height, 0).setDuration(300);
            animator2.setInterpolator(reboundInterpolator);
            animator2.addListener(new SimpleAnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    bodyView.setVisibility(View.VISIBLE);
                }
            });
            // Sequential play, so the incoming view only shows once the outgoing one has left.
            set.playSequentially(animator, animator2);

            final Runnable endRunnable = new Runnable() {
                @Override public void run() {
                    if (slideTarget != null) {
                        contentView.postDelayed(rotateRunnable, 4000);
                    }
                }
            };
            set.addListener(new SimpleAnimatorListener() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (endRunnable != null) {
                        endRunnable.run();
                    }
                }
            });
            slideAnimator = set;
            slideAnimator.start();
        }
    };

    /**
     * The ad and position are set as fields rather than Bundle arguments, so a fragment rebuilt
     * through the empty constructor has no ad and position 0, and onCreateView then skips
     * renderAd.
     */
    public static InAppAdFragment newInstance(NativeAd nativeAd, int position) {
        InAppAdFragment inAppAdFragment = new InAppAdFragment();
        inAppAdFragment.nativeAd = nativeAd;
        inAppAdFragment.position = position;
        return inAppAdFragment;
    }

    public InAppAdFragment() {
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OperatingCallback; any other context fails this cast with
        // ClassCastException.
        operatingCallback = (OperatingCallback) context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Configuration configuration = inflater.getContext().getResources().getConfiguration();
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int resId;
        if (!isLandscape) {
            resId = R.layout.in_app_ad_portrait;
        } else {
            resId = R.layout.in_app_ad_landscape;
        }

        View view = inflater.inflate(resId, null);
        int width = position;

        coverView = (ImageView) view.findViewById(R.id.native_ad_media);
        sponsorView = (TextView) view.findViewById(R.id.sponsor);
        ViewGroup.LayoutParams layoutParams = coverView.getLayoutParams();
        // Cover is position minus 4 dp wide and half that tall (2:1); with position 1080 at
        // density 3 it is 1068 x 534 px.
        layoutParams.width = width - ScreenUtils.dpToPx(getContext(), 4);
        layoutParams.height = (int) (layoutParams.width / 2.0f);

        choicesContainer = view.findViewById(R.id.menu_item_container);

        iconView = (RoundedImageView) view.findViewById(R.id.native_ad_icon);
        titleView = (TextView) view.findViewById(R.id.native_ad_title);
        slideTarget = view.findViewById(R.id.slide_target);
        bodyView = (TextView) view.findViewById(R.id.native_ad_body);
        ratingContainer = view.findViewById(R.id.rating_container);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ctaButton = (Button) view.findViewById(R.id.native_ad_call_to_action);
        contentView = view;

        leftDrawable = new FixedSizeDrawable(getResources().getDrawable(R.drawable.ic_ad_sponsor_badge),
                ScreenUtils.dpToPx(getContext(), 13), ScreenUtils.dpToPx(getContext(), 10));
        rightDrawable = new FixedSizeDrawable(getResources().getDrawable(R.drawable.ic_ad_choices_logo),
                ScreenUtils.dpToPx(getContext(), 18), ScreenUtils.dpToPx(getContext(), 10));
        // With no ad the inflated layout is returned without binding.
        if (nativeAd != null) {
            renderAd(nativeAd, contentView, isLandscape);
        }

        return contentView;
    }

    /**
     * Runs in order: listeners, view creation and binding, texts, rating, click target, sponsor
     * drawables, touch delegate, rotation start, and last the swap of contentView to the ad's
     * view.
     */
    private void renderAd(NativeAd nativeAd, View view, boolean isLandscape) {
        nativeAd.clearListeners();
        nativeAd.addListener(adTracker);
        nativeAd.addListener(this);
        View adView = nativeAd.createView(getActivity(), view);
        NativeAd.ViewHolder viewHolder =
                new NativeAd.ViewHolder().setIconView(iconView).setTitleView(titleView).setDescriptionView(bodyView)
                        .setMediaView(coverView).setCallToActionView(ctaButton);
        nativeAd.bindView(DAApp.getInstance(), viewHolder);
        titleView.setText(nativeAd.getTitle());

        // Second line falls back from social context to privacy URL to description, taking the
        // first non-empty one.
        String description = nativeAd.getSocialContext();
        if (TextUtils.isEmpty(description)) {
            description = nativeAd.getPrivacyUrl();
            if (TextUtils.isEmpty(description)) {
                description = nativeAd.getDescription();
            }
        }
        bodyView.setText(description);

        if (nativeAd.isAppAd()) {
            NativeAd.Rating rating = nativeAd.getRating();
            // Missing or non-positive ratings show 4.0 stars; a rating of 0 therefore displays as
            // 4.0.
            float ratingValue = 4.0f;
            if (rating != null && rating.getValue() > 0) {
                ratingValue = (float) rating.getValue();
            }
            ratingBar.setRating(ratingValue);
            if (ratingContainer != null) {
                ratingContainer.setVisibility(View.VISIBLE);
            }

            // In landscape the body starts hidden behind the rating, which is the starting state
            // rotateRunnable expects.
            if (isLandscape) {
                bodyView.setVisibility(View.INVISIBLE);
                isRatingAnimated = true;
            } else {
                isRatingAnimated = false;
            }
        } else {
            if (ratingContainer != null) {
                ratingContainer.setVisibility(View.GONE);
            }

            // Empty ads also hide the choices container.
            if (nativeAd instanceof EmptyNativeAd) {
                choicesContainer.setVisibility(View.GONE);
            }
        }

        // An EmptyNativeAd takes clicks on its whole view; any other ad only on the call-to-action
        // button.
        if (nativeAd instanceof EmptyNativeAd) {
            nativeAd.registerClick(adView);
        } else {
            nativeAd.registerClick(ctaButton);
        }

        ctaButton.setText(nativeAd.getCallToAction());

        final NativeAd.ImageInfo logoImageInfo = nativeAd.getLogo();
        // Only Facebook ads with a logo URL load a logo; the container is kept so onDestroy can
        // cancel the load.
        if (nativeAd instanceof FbNativeAd && logoImageInfo != null && !TextUtils.isEmpty(logoImageInfo.getUrl())) {
            ImageLoader.ImageContainer imageContainer =
                    UiUtils.loadImage(logoImageInfo.getUrl(), new ImageLoader.ImageListener() {
                        @Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            // Volley's ImageLoader can call onResponse with a null bitmap before
                            // the image arrives, so only a real bitmap is applied.
                            if (bitmap != null) {
                                int iconSize = ScreenUtils.dpToPx(DAApp.getInstance(), 10);
                                final FixedSizeDrawable logo = new FixedSizeDrawable(new BitmapDrawable(bitmap), iconSize, iconSize);
                                sponsorView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, logo, null);
                            }
                        }

                        @Override public void onErrorResponse(VolleyError error) {

                        }
                    });
            imageRequests.add(imageContainer);
        } else if (nativeAd instanceof ProducerNativeAd || nativeAd instanceof PsOfferAdFormat) {
            sponsorView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
        }
        sponsorView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

        // Waits for layout so the drawing rect has real bounds; taps anywhere in that rect are
        // then forwarded to the call-to-action button.
        UiUtils.runOnLayout(view, new Runnable() {
            @Override public void run() {
                Rect rect = new Rect();
                contentView.getDrawingRect(rect);
                contentView.setTouchDelegate(new TouchDelegate(rect, ctaButton));
            }
        });

        // Waits for slideTarget's layout so rotateRunnable reads a non-zero height, then starts
        // the first swap 4000 ms later.
        if (isRatingAnimated && slideTarget != null) {
            UiUtils.runOnLayout(slideTarget, new Runnable() {
                @Override public void run() {
                    contentView.postDelayed(rotateRunnable, 4000);
                }
            });
        }
        // From here contentView refers to the view returned by createView; the rotation's reposts
        // and onDestroyView's removeCallbacks use this view.
        contentView = adView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Stops any pending swap and cancels one in progress, so nothing animates views that are
        // being torn down.
        if (contentView != null) {
            contentView.removeCallbacks(rotateRunnable);
        }
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancels image loads, destroys the ad and drops the host callback.
        UiUtils.cancelImageRequests(imageRequests);

        if (nativeAd != null) {
            nativeAd.destroy();
        }
        operatingCallback = null;
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public final void onImpression(NativeAd ad) {

    }

    /**
     * Acts only while attached, so startActivity and the host callback are not reached after
     * detach.
     */
    @Override public final void onClick2(NativeAd ad) {
        if (isAdded()) {
            // Clicks on an EmptyNativeAd also open NotificationDummyActivity; every click reports
            // "byClickAd".
            if (ad instanceof EmptyNativeAd) {
                Intent intent = new Intent(getActivity(), NotificationDummyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            if (operatingCallback != null) {
                operatingCallback.onAction("byClickAd");
            }
        }
    }
}
