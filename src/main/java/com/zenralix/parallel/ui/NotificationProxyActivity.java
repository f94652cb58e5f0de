/*
 * Sits between a notification tap and the target app. It holds the app's original PendingIntent
 * and shows a full-screen native ad card, headed by the app's icon and label, while an ad loads,
 * then fires that PendingIntent and finishes. onCreate checks the extras, connectivity and the
 * placement, inflates the card and starts a load, and the load callback reveals the frame and
 * hands the first ad to onAdLoaded. onAdLoaded binds the views, sets up click reporting and the
 * blurred background, and schedules the skip link and a staged fake progress animation. Timeout,
 * load error, skip, back and the resume after an ad click all leave through
 * finishWithPendingIntent, and buildPendingIntent builds the intent whose extras onCreate reads.
 */
package com.zenralix.parallel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.ui.ads.InsetAdActivity;
import com.zenralix.parallel.utility.BitmapLoader;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ImageViewEx;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.explosion.ExplosionUtils;

import java.util.List;

public class NotificationProxyActivity extends LBEActivity implements NativeAd.NativeAdListener {
    private FrameLayout adFrame;
    private Drawable appIcon;
    private String appLabel;
    /**
     * The bound ad. It stays null until onAdLoaded runs, and the 6-second timeout in onCreate
     * tests exactly this field.
     */
    NativeAd adFormat;
    private AdEventTracker2 adRequest;
    private View adContainer;
    private PendingIntent pendingIntent;
    private String packageName;
    private PackageInfo packageInfo;
    private PlacementLoader adPlacement;
    private PackageManagerEx packageHelper;
    private LinearLayout bottomBar;

    private TextView adTagView;
    private ImageView adBadge;
    private ImageViewEx mainImage;
    private FrameLayout mediaContainer;
    private ImageView iconView;
    private TextView titleView;
    private RatingBar ratingBar;
    private TextView bodyView;
    private Button ctaButton;
    private TextView socialText;

    private LinearLayout ratingRow;
    private Space spacerIcon;
    private Space spacerTitle;
    private Space spacerRatingStart;
    private Space spacerRatingEnd;
    private Space spacerBody;
    private Space spacerBottom;
    private Space spacerExtra;
    /**
     * Set by the onClick2 listener callback. onResume reads it and forwards to the app as soon as
     * the user comes back after tapping the ad.
     */
    private boolean adLoaded = false;
    /**
     * Set only by the load timeout, so an ad that arrives after the app has already been launched
     * is ignored by the load callback.
     */
    boolean timedOut = false;
    TextView skipText;
    TextView percentText;
    TextView loadingText;
    ImageView backgroundImage;
    LinearLayout loadingContainer;
    /**
     * The fake progress sequence built in onAdLoaded. The skip link, back and onResume cancel it
     * before finishing, and it stays null until that delayed runnable runs.
     */
    AnimatorSet animatorSet;
    View loadingIcon;
    View progressLeft;
    View progressRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the three early exits (no intent, no pendingintent extra, no package name)
        // finishes without sending anything, because there is no usable target to forward to yet.
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        adPlacement = new PlacementLoader(getApplicationContext(), 0x10);
        pendingIntent = intent.getParcelableExtra("pendingintent");
        if (pendingIntent == null) {
            finish();
            return;
        }
        packageName = intent.getStringExtra("extra_packager_name");
        if (null == packageName) {
            finish();
            return;
        }
        packageHelper = new PackageManagerEx(this);
        // Any failure while looking up the package forwards straight to the app. If the lookup
        // returns null, appIcon and appLabel stay null and the card shows no icon or label.
        try {
            packageInfo = packageHelper.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                appIcon = packageInfo.applicationInfo.loadIcon(packageHelper);
                appLabel = packageInfo.applicationInfo.loadLabel(packageHelper).toString();
            }
        } catch (Exception e) {
            finishWithPendingIntent();
            return;
        }
        // Without an active or connecting network no ad can load, so the user is forwarded
        // immediately.
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            finishWithPendingIntent();
        } else {
            // When the placement reports itself disabled, the ad screen is skipped and the
            // original intent is sent at once.
            if (!adPlacement.isEnabled()) {
                finishWithPendingIntent();
            } else {
                try {
                    setContentView(R.layout.activity_notification_proxy);
                    Intent intent1 = new Intent(this, NotificationDummyActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent1);
                    bottomBar = ((LinearLayout) findViewById(R.id.container_bottom_bar));
                    ParallelIconView appView = (ParallelIconView) findViewById(R.id.icon);
                    TextView labelView = (TextView) findViewById(R.id.applabel);
                    labelView.setText(appLabel);
                    appView.setImageDrawable(appIcon);
                    // Load timeout of 6000 ms, posted on bottomBar's handler. If no ad has been
                    // bound by then, it marks timedOut so a late callback is dropped, and forwards
                    // to the app.
                    bottomBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adFormat == null) {
                                timedOut = true;
                                finishWithPendingIntent();
                            }
                        }
                    }, 6000);
                    adFrame = ((FrameLayout) findViewById(R.id.ad_frame));
                    // Inflated without a parent. It is attached later through the ad's createView,
                    // whose result is placed in adFrame.
                    adContainer = LayoutInflater.from(this).inflate(R.layout.layout_native_ad_splash_card, null);

                    iconView = (ImageView) adContainer.findViewById(R.id.ad_icon);
                    titleView = (TextView) adContainer.findViewById(R.id.ad_title);
                    ratingBar = (RatingBar) adContainer.findViewById(R.id.ad_rating);
                    bodyView = (TextView) adContainer.findViewById(R.id.ad_body);
                    ratingRow = (LinearLayout) adContainer.findViewById(R.id.ad_rating_row);
                    ctaButton = (Button) adContainer.findViewById(R.id.ad_call_to_action);
                    adTagView = (TextView) adContainer.findViewById(R.id.ad_tag);
                    adBadge = (ImageView) adContainer.findViewById(R.id.ad_badge);
                    backgroundImage = (ImageView) findViewById(R.id.ad_background);
                    mainImage = (ImageViewEx) adContainer.findViewById(R.id.ad_media);
                    mediaContainer = (FrameLayout) adContainer.findViewById(R.id.ad_media_container);
                    socialText = (TextView) adContainer.findViewById(R.id.ad_social);

                    loadingIcon = adContainer.findViewById(R.id.loading_icon);
                    progressLeft = adContainer.findViewById(R.id.progress_left);
                    progressRight = adContainer.findViewById(R.id.progress_right);
                    loadingText = (TextView) adContainer.findViewById(R.id.text_loading);
                    percentText = (TextView) adContainer.findViewById(R.id.text_percent);
                    loadingContainer = (LinearLayout) adContainer.findViewById(R.id.container_loading);

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    // On screens 800 px tall or less, the title and body are forced to a single
                    // centred line ending in an ellipsis to save vertical space.
                    if (getResources().getDisplayMetrics().heightPixels <= 800) {
                        titleView.setMaxLines(1);
                        titleView.setSingleLine(true);
                        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        bodyView.setMaxLines(1);
                        bodyView.setSingleLine(true);
                        bodyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        bodyView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    // The media height follows the screen width. For example, a 1080 px wide
                    // screen with an aspectRatio of 0.5 gives a 540 px media container.
                    final int imgHeight = (int) (width * InsetAdActivity.aspectRatio);

                    ViewGroup.LayoutParams layoutParams = mediaContainer.getLayoutParams();
                    layoutParams.height = imgHeight;
                    mediaContainer.setLayoutParams(layoutParams);

                    spacerIcon = (Space) adContainer.findViewById(R.id.spacer_icon);
                    spacerTitle = (Space) adContainer.findViewById(R.id.spacer_title);
                    spacerRatingStart = (Space) adContainer.findViewById(R.id.spacer_rating_start);
                    spacerRatingEnd = (Space) adContainer.findViewById(R.id.spacer_rating_end);
                    spacerBody = (Space) adContainer.findViewById(R.id.spacer_body);
                    spacerBottom = (Space) adContainer.findViewById(R.id.spacer_bottom);

                    spacerExtra = (Space) adContainer.findViewById(R.id.spacer_extra);
                    skipText = (TextView) findViewById(R.id.launch_ad);
                    // appLabel may be null here when the package lookup returned no info.
                    skipText.setText(getString(R.string.launching, appLabel));
                    adRequest = new AdEventTracker2();
                    AdLoadCallback adCallback = new AdLoadCallback() {
                        @Override
                        public void onLoaded2(List<NativeAd> ads) {
                            // Once the timeout has fired, the app has already been launched and
                            // this activity is finishing, so the result is discarded.
                            if (timedOut) {
                                return;
                            }
                            // The bottom bar slides down by 104 dp over 500 ms to make room, while
                            // the ad frame and the background fade in from 0 to 1 over the same
                            // time.
                            final int height = ExplosionUtils.dp2px(104);
                            bottomBar.animate().translationY(0).translationY(height).setDuration(500).start();
                            {
                                adFrame.setAlpha(0);
                                adFrame.setVisibility(View.VISIBLE);
                                ObjectAnimator showAdAnimator = ObjectAnimator.ofFloat(adFrame, "alpha", 0,
                                        1);
                                showAdAnimator.setInterpolator(new AnimationInterpolator());
                                showAdAnimator.setDuration(500).addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                showAdAnimator.start();
                            }
                            {
                                backgroundImage.setAlpha(0);
                                backgroundImage.setVisibility(View.VISIBLE);
                                ObjectAnimator showAdAnimator = ObjectAnimator.ofFloat(backgroundImage, "alpha",
                                        0,
                                        1);
                                showAdAnimator.setInterpolator(new AnimationInterpolator());
                                showAdAnimator.setDuration(500).addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                showAdAnimator.start();
                            }
                            // Only the first ad in the list is shown.
                            onAdLoaded(ads.get(0));
                        }

                        @Override
                        public void onClick2(AdError2 adError) {
                            // A failed load forwards to the app without waiting for the timeout.
                            finishWithPendingIntent();
                        }
                    };
                    LoadRequest.Builder builder = new LoadRequest.Builder()
                            .setAdListener(adCallback);
                    // Results arrive through adCallback, either onLoaded2 with the ads or the
                    // error callback.
                    adPlacement.load(builder.build());
                } catch (Exception e) {
                    finishWithPendingIntent();
                }
            }
        }
    }

    /**
     * Sends the original intent, then nulls it, so repeat calls from timeout, skip, back or resume
     * only call finish. If send throws, the error is logged and the activity still finishes.
     */
    final synchronized void finishWithPendingIntent() {
        try {
            if (pendingIntent != null) {
                pendingIntent.send();
                pendingIntent = null;
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Binds a loaded ad into the card and starts the timed extras: click reporting, background,
     * the skip link at 1200 ms and fake progress at 2000 ms. It runs from the load callback, and
     * only when the timeout has not fired.
     */
    public void onAdLoaded(final NativeAd frameAd) {
        adFormat = frameAd;
        adFormat.addListener(adRequest);
        // Registering this activity delivers onClick2 and onImpression, which drive adLoaded and
        // markShown.
        adFormat.addListener(NotificationProxyActivity.this);

        adBadge.setVisibility(View.VISIBLE);
        adTagView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);

        titleView.setText(adFormat.getTitle());
        bodyView.setText(adFormat.getDescription());
        // createView receives the prepared card, and its result replaces whatever adFrame held.
        // onAttached is called only after the view is in the hierarchy.
        final View content = adFormat.createView(NotificationProxyActivity.this, adContainer);
        adFrame.removeAllViews();
        adFrame.addView(content);
        adFormat.onAttached();
        if (adFormat instanceof EmptyNativeAd) {
            socialText.setVisibility(View.GONE);
        }

        // App ads show stars. A missing rating, or one that is zero, negative or NaN (the negated
        // > test catches NaN), becomes 4: a rating of 0 shows 4 stars, while 3.5 shows 3.5.
        if (adFormat.isAppAd()) {
            ratingBar.setVisibility(View.VISIBLE);
            if (adFormat.getRating() != null) {
                float ratingValue = (float) adFormat.getRating().getValue();
                if (!(ratingValue > 0)) {
                    ratingValue = 4;
                }
                ratingBar.setRating(ratingValue);
            } else {
                ratingBar.setRating(4);
            }
        } else {
            // Ads that are not app ads hide the rating row and tag, and reweight the remaining
            // spacers so the freed height is spread over the card.
            ratingRow.setVisibility(View.GONE);
            adTagView.setVisibility(View.GONE);
            spacerRatingStart.setVisibility(View.GONE);
            spacerRatingEnd.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)spacerIcon.getLayoutParams()).weight = 42;
            ((LinearLayout.LayoutParams)spacerTitle.getLayoutParams()).weight = 73;
            ((LinearLayout.LayoutParams)spacerBody.getLayoutParams()).weight = 73;
            ((LinearLayout.LayoutParams)spacerBottom.getLayoutParams()).weight = 73;
            ((LinearLayout.LayoutParams)spacerExtra.getLayoutParams()).weight = 90;


        }

        adFormat.bindView(this, new NativeAd.ViewHolder().setIconView(iconView).setMediaView(mainImage).setCallToActionView(ctaButton));
        mainImage.setVisibility(View.VISIBLE);

        ctaButton.setText(adFormat.getCallToAction());

        // Only the call-to-action button is registered for the ad's click handling.
        adFormat.registerClick(ctaButton);

        adFormat.addListener(adRequest);

        // Records where the press began and, on release, reports which part of the card it started
        // on. Returning false leaves the event to the button's normal click handling.
        ctaButton.setOnTouchListener(new View.OnTouchListener() {
            private int downX = 0;
            private int downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) motionEvent.getRawX();
                    downY = (int) motionEvent.getRawY();
                    break;
                // Regions are tested in a fixed order: CTA, media, icon, title, body, rating row,
                // tag, then the whole card, and the first match wins. A press that began inside
                // the button reports "cta" even where it overlaps another area, and one outside
                // the card reports nothing.
                case MotionEvent.ACTION_UP:
                    // Report which part of the card the touch started on
                    Rect rect = new Rect();
                    ViewUtils.getViewRect(ctaButton, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("cta");
                        break;
                    }

                    ViewUtils.getViewRect(mainImage, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(iconView, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(titleView, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(bodyView, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(ratingRow, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(adTagView, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("widgets");
                        break;
                    }

                    ViewUtils.getViewRect(adContainer, rect);
                    if (rect.contains(downX, downY)) {
                        reportClick("outside");
                        break;
                    }

                    break;
                }
                return false;
            }
        });

        // Clearing the old image means the callback below fires for the new ad's media.
        if (mainImage.getDrawable() != null) {
            mainImage.setImageDrawable(null);
        }
        backgroundImage.setBackgroundResource(R.color.splash_background);
        // When the media image is set, the background becomes a blurred copy of it under a shadow
        // colour on API levels above 17. Otherwise a bundled image is blurred asynchronously, and
        // if that throws, a flat dark colour is used.
        mainImage.setOnImageSetCallback(new ImageViewEx.OnImageSetCallback() {
            @Override
            public void onImageSet(Drawable drawable) {
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (Build.VERSION.SDK_INT > 17 && bitmap != null) {
                        Bitmap blurredCover = ViewUtils.blur(bitmap);
                        final Drawable[] array = new Drawable[2];
                        array[0] = new BitmapDrawable(blurredCover);
                        array[1] = new ColorDrawable(
                                getResources().getColor(
                                        R.color.ad_backgroud_shadow));
                        LayerDrawable layerDrawable = new LayerDrawable(array);

                        backgroundImage.setImageDrawable(layerDrawable);
                    } else {
                        try {
                            Bitmap b = BitmapFactory.decodeResource(NotificationProxyActivity.this.getResources(), R.drawable.splash_blur_background);

                            AdManager.AdPolicy.blurAsync(b, new BitmapLoader.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        final Drawable[] array = new Drawable[2];
                                        array[0] = new BitmapDrawable(bitmap);
                                        array[1] = new ColorDrawable(
                                                getResources().getColor(
                                                        R.color.ad_backgroud_shadow));
                                        LayerDrawable layerDrawable = new LayerDrawable(array);

                                        backgroundImage.setImageDrawable(layerDrawable);
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                                    new ColorDrawable(
                                            Color.parseColor("#313131"))}
                            );
                            backgroundImage.setImageDrawable(layerDrawable);
                        }
                    }
                } else {
                    // Drawables that are not bitmaps cannot be blurred, so the plain splash colour
                    // is kept.
                    NotificationProxyActivity.this.backgroundImage.setBackgroundResource(R.color.splash_background);
                }
            }
        });

        try {
            Bitmap b = null;
            AdManager.AdPolicy.blurAsync(b, new BitmapLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        final Drawable[] array = new Drawable[2];
                        array[0] = new BitmapDrawable(bitmap);
                        array[1] = new ColorDrawable(
                                getResources().getColor(
                                        R.color.ad_backgroud_shadow));
                        LayerDrawable layerDrawable = new LayerDrawable(array);

                        backgroundImage.setImageDrawable(layerDrawable);
                    } else {
                        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                                new ColorDrawable(
                                        Color.parseColor("#313131"))}
                        );
                        backgroundImage.setImageDrawable(layerDrawable);
                    }
                }
            });
        } catch (Throwable e) {
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                    new ColorDrawable(
                            Color.parseColor("#313131"))}
            );
            backgroundImage.setImageDrawable(layerDrawable);
        }


        // After 1200 ms (500 + 700), the skip link fades in over 500 ms and becomes clickable.
        skipText.postDelayed(new Runnable() {
            @Override
            public void run() {
                {

                    skipText.setAlpha(0);
                    skipText.setVisibility(View.VISIBLE);
                    ObjectAnimator showAdAnimator = ObjectAnimator.ofFloat(skipText, "alpha", 0,
                            1);
                    showAdAnimator.setInterpolator(new AnimationInterpolator());
                    showAdAnimator.setDuration(500).addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
                    showAdAnimator.start();
                }
                skipText.setClickable(Boolean.TRUE);
                final int lineHeight = skipText.getLineHeight();
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_launch_ad_flag);
                // Before layout the line height can be 0, and then the flag icon is left off
                // rather than drawn with zero size.
                if (drawable != null && lineHeight != 0) {
                    drawable.setBounds(0, 0, lineHeight, lineHeight);
                    skipText.setCompoundDrawables(null, null, drawable, null);
                }
                final NotificationProxyActivity activity = NotificationProxyActivity.this;
                skipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The skip is tracked only when an ad is bound. The progress animation is
                        // then cancelled before forwarding to the app.
                        if (adFormat != null) {
                            Analytics.trackAdSkipped(adFormat.getTypeId(),
                                    adFormat.getExtras().getInt("pageId"));
                        }
                        if (animatorSet != null && animatorSet.isRunning()) {
                            animatorSet.cancel();
                        }
                        activity.finishWithPendingIntent();
                    }
                });
            }
        }, 500 + 700);

        // After 2000 ms (500 + 1500), a staged fake progress display runs. It is skipped when the
        // activity is already finishing.
        adFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Fake progress between 75% and 89%
                final int fakeProgressPercent = (int) Math.floor(Math.random() * 15 + 75);
                // The text width is read while the text is still laid out, before it is hidden, so
                // the reveal can grow the width from 0 back to this measured size.
                int loadingTextW = loadingText.getWidth();
                loadingText.setText(getString(R.string.loading_ad, fakeProgressPercent + "%"));
                loadingText.setVisibility(View.GONE);

                // Timing: the icon fades for 500 ms, the percent counts up for 800 ms and fades
                // for 300 ms. The text reveal and the side bars then run together for 800 ms,
                // about 2400 ms in total.
                animatorSet = new AnimatorSet();
                ObjectAnimator loadingIconAnim = ObjectAnimator.ofFloat(loadingIcon, "alpha", 1F, 0F);
                loadingIconAnim.setDuration(500);
                loadingIconAnim.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadingIcon.setVisibility(View.INVISIBLE);
                        percentText.setVisibility(View.VISIBLE);
                    }
                });

                ValueAnimator percentObjectAnimator = ValueAnimator.ofInt(0, fakeProgressPercent);
                percentObjectAnimator.setDuration(800);
                percentObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int percent = (Integer) animation.getAnimatedValue();
                        percentText.setText(String.valueOf(percent) + "% ");
                    }
                });

                ObjectAnimator percentAnim = ObjectAnimator.ofFloat(percentText, "alpha", 1F, 0F);
                percentAnim.setDuration(300);
                percentAnim.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        percentText.setVisibility(View.GONE);
                    }
                });


                ValueAnimator loadingTextAnim = ValueAnimator.ofInt(0, loadingTextW);
                loadingTextAnim.setDuration(800);
                loadingTextAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int width = (Integer) animation.getAnimatedValue();
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)loadingText.getLayoutParams();
                        layoutParams.width = width;
                        loadingText.setLayoutParams(layoutParams);
                        loadingText.requestLayout();
                    }
                });
                loadingTextAnim.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingText.setVisibility(View.VISIBLE);
                        // The percent text is dimmed to half-transparent white as the loading text
                        // starts to appear.
                        percentText.setTextColor(Color.parseColor("#80ffffff"));
                    }
                });


                // Each side bar ends at a third of the space the text leaves free. For example, a
                // 900 px container with 300 px of text gives 200 px per bar.
                final int loadingWidth = loadingContainer.getWidth();
                int endWidth = (loadingWidth - loadingTextW) / 3;

                final int currentLeftWidth = progressLeft.getWidth();
                // Both bars take the same animated value, so they grow symmetrically around the
                // text.
                ValueAnimator progressAnim = ValueAnimator.ofInt(currentLeftWidth, endWidth);
                progressAnim.setDuration(800);
                progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressLeft.getLayoutParams();
                        layoutParams.width = (Integer) animation.getAnimatedValue();
                        progressLeft.setLayoutParams(layoutParams);

                        layoutParams = (LinearLayout.LayoutParams) progressRight.getLayoutParams();
                        layoutParams.width = (Integer) animation.getAnimatedValue();
                        progressRight.setLayoutParams(layoutParams);

                        loadingContainer.requestLayout();
                    }
                });

                animatorSet.playSequentially(loadingIconAnim, percentObjectAnimator, percentAnim);
                animatorSet.play(loadingTextAnim).after(percentAnim);
                animatorSet.play(progressAnim).after(percentAnim);

                animatorSet.start();
            }
        }, 500 + 1500);

        iconView.setClickable(false);
        mainImage.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bound ad, if any, when the activity goes away.
        if (adFormat != null) {
            adFormat.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the progress animation is cancelled, the back action is
        // tracked for a bound ad, and the user is still forwarded to the app.
        super.onBackPressed();
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        if (adFormat != null) {
            Analytics.trackAdBack(adFormat.getTypeId(),
                    adFormat.getExtras().getInt("pageId"));
        }
        finishWithPendingIntent();
    }

    @Override
    public void onClick2(NativeAd ad) {
        // Read in onResume, which forwards to the app once the user returns from the ad's target.
        adLoaded = true;
    }

    @Override
    public void onImpression(NativeAd ad) {
        // Tells the placement the ad has been shown.
        adPlacement.markShown();
    }

    /**
     * Builds the PendingIntent that routes a notification through this activity. The original
     * PendingIntent and the package name are passed as the extras onCreate requires.
     */
    public static PendingIntent buildPendingIntent(Context context, int appCount, String packagerName, int requestCode, String extra, PendingIntent pendingIntent) {
        Intent intent = new Intent()
                .setComponent(new ComponentName(context.getPackageName(), NotificationProxyActivity.class.getName()));
        // The action makes intents for different apps and request codes distinct. Without it they
        // would compare as equal, and FLAG_UPDATE_CURRENT with request code 0 would overwrite one
        // notification's extras with another's. For example, values 2, "pkg", 7 and "x" give
        // "2_pkg_7_x".
        intent.setAction(String.format("%d_%s_%d_%s", appCount, packagerName, requestCode, extra));
        intent.putExtra("pendingintent", pendingIntent);
        intent.putExtra("extra_packager_name", packagerName);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing until an ad is bound, because the type id and page id come from it.
     */
    private void reportClick(String clickSource) {
        if (adFormat != null) {
            Analytics.trackAdClick(
                    clickSource, adFormat.getTypeId(),
                    adFormat.getExtras().getInt("pageId"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after an ad click ends the screen and launches the app.
        if (adLoaded) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }
            finishWithPendingIntent();
        }
        // After each layout pass on resume, the container's hit rectangle is installed as a touch
        // delegate for the call-to-action button, replacing any earlier delegate.
        ViewUtils.runAfterLayout(
                adContainer, new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        adContainer.getHitRect(rect);
                        adContainer.setTouchDelegate(new TouchDelegate(rect, ctaButton));
                    }
                });
    }
}
