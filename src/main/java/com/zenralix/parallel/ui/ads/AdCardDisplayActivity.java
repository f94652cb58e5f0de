/*
 * Shows a native ad on a full-screen card and switches between cards with a flip animation run by
 * a CardRotateFragment. start() parks a caller-supplied snapshot in a static field and launches
 * the activity; onCreate takes the ad from MemoryCache, binds it, captures the bound card as a
 * bitmap and flips from the snapshot to that bitmap. A refresh click spins the button and asks a
 * PlacementLoader for a new ad; onLoaded2 binds it and flips from the old card image to the new
 * one. The flags refreshing, transitioning, finishing, backPressed and useSecondaryContainer are
 * shared by these callbacks. They keep refreshes and flips from overlapping, and they tell
 * onRotationStart and onRotationEnd which container to hide or show.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.Analytics;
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
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.MemoryCache;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.List;

public class AdCardDisplayActivity extends LBEActivity implements
        View.OnClickListener,
        NativeAd.NativeAdListener,
        AdLoadCallback,
        RotationCallback
{
    /**
     * Front image for the first flip and back image for the closing flip. It is static so start()
     * can hand it over without an Intent extra, and onDestroy clears it.
     */
    private static Bitmap cachedBitmap = null;

    /**
     * Height-to-width ratio of the media area. For a 1080 px wide screen the height is 1080 * 9 /
     * 16 = 607.5, truncated to 607.
     */
    private static float cardAspectRatio = 9f / 16f;
    FrameLayout cardContainer;
    FrameLayout secondaryContainer;
    FloatingActionButton refreshButton;
    private ImageView backgroundImage;
    private FrameLayout fragmentContainer;
    /**
     * Vertical offset applied to backgroundImage while useSecondaryContainer is set: half the
     * difference of two dimensions, e.g. (300 - 200) / 2 = 50 px.
     */
    private int imageTranslation;

    NativeAd currentAd;
    private AdEventTracker2 adListener = new AdEventTracker2();
    private Toolbar toolbar;
    ImageView placeholderImage;
    private PlacementLoader adLoader;
    private ViewGroup mediaContainer;
    private ImageView mainImage;
    private TextView titleText;
    private TextView bodyText;
    private Button callToActionButton;
    private ScrollView scrollView;
    private View adLayout;
    private ObjectAnimator rotationAnimator;
    private AppCompatRatingBar ratingBar;
    private ImageView adChoicesIcon;
    private ImageView starsIcon;
    private ImageView iconImage;
    /**
     * True from a refresh click until the load result settles; onClick ignores clicks while it is
     * set.
     */
    boolean refreshing = false;
    /**
     * Set when a CardRotateFragment is added and cleared in onRotationEnd, so only one flip runs
     * at a time.
     */
    boolean transitioning = false;

    /**
     * Makes back handling run once; onBackPressed never resets it.
     */
    private boolean backPressed = false;
    /**
     * Chooses which container the rotation callbacks hide and reveal, and whether setCardImage
     * offsets the image. Only a successful refresh sets it, and the closing flip clears it.
     */
    private boolean useSecondaryContainer = false;
    /**
     * Set by the back flow so onRotationEnd finishes the activity instead of revealing a card.
     */
    private boolean finishing = false;

    private static final String EXTRA_CARD_AD = "EXTRA_CARD_AD";

    /**
     * Stores the bitmap before launching so onCreate can draw it immediately. Passing 0, 0 to
     * overridePendingTransition turns off the system animation, so the flip is the only visible
     * transition. A null bitmap throws at getWidth.
     */
    public static void start(Activity activity, Bitmap bitmap) {
        Intent intent = new Intent(activity, AdCardDisplayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cachedBitmap = bitmap;
        Object[] bitmapSize = {bitmap.getWidth(), bitmap.getHeight()};
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public final boolean shouldRegisterListener() {
        return true;
    }

    @Override
    public final void onStatusText(String statusText)
    {
        // Triggers a refresh when the reported text equals the current ad's package name. Posting
        // the click runs it on the UI thread after the current message.
        if (currentAd != null && TextUtils.equals(currentAd.getPackageName(), statusText))
        {
            refreshButton.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    refreshButton.performClick();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad_card);
        overridePendingTransition(0, 0);

        Object obj = MemoryCache.getInstance().get(EXTRA_CARD_AD);
        // Without a cached ad there is nothing to show, so the activity closes before any view
        // setup.
        if (obj == null) {
            finish();
            return;
        }

        imageTranslation = (getResources().getDimensionPixelSize(R.dimen.card_container_height) -
                getResources().getDimensionPixelSize(R.dimen.card_image_height)) / 2;

        currentAd = (NativeAd) obj;
        currentAd.addListener(this);
        // Flag in the ad's extras, read by the ad code outside this class.
        currentAd.getExtras().putBoolean("logShow", true);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        findViewById(R.id.app_bar_layout);

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        // The toolbar only serves as the action bar for the home button; it is kept hidden.
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        placeholderImage = (ImageView) findViewById(R.id.placeholder_image);
        findViewById(R.id.card_overlay);
        cardContainer = (FrameLayout) findViewById(R.id.card_container);
        secondaryContainer = (FrameLayout) findViewById(R.id.secondary_container);

        // Inflated without a parent; bindAd attaches it inside secondaryContainer through
        // createView.
        adLayout = LayoutInflater.from(this).inflate(R.layout.layout_ad1, null);
        mediaContainer = (ViewGroup) adLayout.findViewById(R.id.media_container);
        // Sizes the media area from the screen width times cardAspectRatio, so the image keeps a
        // fixed ratio on any width.
        int height = (int) (getResources().getDisplayMetrics().widthPixels * cardAspectRatio);
        ViewGroup.LayoutParams params = mediaContainer.getLayoutParams();
        params.height = height;
        mediaContainer.setLayoutParams(params);

        scrollView = (ScrollView) adLayout.findViewById(R.id.scroll_view);

        iconImage = (ImageView) adLayout.findViewById(R.id.icon_image);
        mainImage = (ImageView) adLayout.findViewById(R.id.card_image);
        starsIcon = (ImageView) adLayout.findViewById(R.id.stars_icon);
        titleText = (TextView) adLayout.findViewById(R.id.title_text);
        bodyText = (TextView) adLayout.findViewById(R.id.body_text);
        ratingBar = (AppCompatRatingBar) adLayout.findViewById(R.id.rating);
        callToActionButton = (Button) adLayout.findViewById(R.id.cta);

        adChoicesIcon = (ImageView) adLayout.findViewById(R.id.ad_choices);

        refreshButton = (FloatingActionButton) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        // Shows the launch snapshot at once, so the screen is not blank while the card is laid
        // out.
        setCardImage(true, cachedBitmap);

        // Waits for layout so the card can be drawn into a bitmap. The card is shown and bound,
        // then given 300 ms to render before capture. After the capture it is hidden again, and
        // the flip goes from the launch snapshot to the captured card image.
        ViewUtils.runWhenLaidOut(backgroundImage, new Runnable() {
            @Override
            public void run() {
                cardContainer.setVisibility(View.VISIBLE);
                bindAd(currentAd);
                cardContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        placeholderImage.setImageResource(R.drawable.ad_bg_landscape);
                        Bitmap currentBitmap = ViewUtils.captureView(cardContainer, true);
                        cardContainer.setVisibility(View.INVISIBLE);
                        showRotationCard(false, false, cachedBitmap, currentBitmap);
                    }
                }, 300);
            }
        });

        // The loader serves both refresh clicks and the reloads started in onImpression.
        adLoader = new PlacementLoader(getApplicationContext(), 4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the card on return when the ad's package is now installed.
        if (currentAd != null && isPackageInstalled(currentAd.getPackageName())) {
            refreshButton.performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when the package manager knows the name. An empty or null name, or a
     * NameNotFoundException, gives false.
     */
    private boolean isPackageInstalled(String packagename) {
        boolean flag = false;
        if (!TextUtils.isEmpty(packagename)) {
            try {
                getPackageManager().getPackageInfo(packagename, 0);
                flag = true;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return flag;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Requests a collection after the activity leaves the screen, since it holds several
        // full-size bitmaps.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentAd != null) {
            currentAd.destroy();
        }
        // Clears the static bitmap so it does not outlive the activity.
        cachedBitmap = null;
        MemoryCache.getInstance().remove("is_activity_launched");
    }

    /**
     * Fills the shared adLayout views from the ad and places the layout in secondaryContainer. Any
     * exception is printed and swallowed, so a failed bind can leave the card partly filled.
     */
    final void bindAd(NativeAd ad) {
        try {
            // Empty ads hide the choices icon with INVISIBLE, which keeps its space in the layout.
            if (ad instanceof EmptyNativeAd)
            {
                adChoicesIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                adChoicesIcon.setVisibility(View.VISIBLE);
            }

            secondaryContainer.removeAllViews();
            // A view can have only one parent, and addView throws if adLayout is still attached,
            // so it is detached from wherever it was.
            ViewGroup p = (ViewGroup) adLayout.getParent();
            if (p != null) {
                p.removeView(adLayout);
            }
            // The view is built from currentAd, not from the parameter; callers pass currentAd, so
            // both are the same object.
            View nativeAdLayout = currentAd.createView(this, adLayout);
            secondaryContainer.addView(nativeAdLayout);

            // Clears old images before binding, so a new ad without media or icon does not show
            // the previous ad's pictures.
            if (mainImage.getDrawable() != null) {
                mainImage.setImageDrawable(null);
            }
            if (iconImage.getDrawable() != null) {
                iconImage.setImageDrawable(null);
            }
            ad.bindView(this, new NativeAd.ViewHolder()
                    .setMediaView(mainImage)
                    .setIconView(iconImage)
                    .setCallToActionView(callToActionButton));

            iconImage.setVisibility(View.VISIBLE);
            titleText.setText(ad.getTitle());

            NativeAd.Rating rating = ad.getRating();
            if (rating != null) {
                starsIcon.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.VISIBLE);

                ratingBar.setRating((float) rating.getValue());
            } else {
                starsIcon.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.INVISIBLE);
            }

            bodyText.setText(ad.getSocialContext());
            scrollView.setScrollY(0);

            String callToAction = ad.getCallToAction();
            // An empty call to action keeps whatever text the button already has.
            if (!TextUtils.isEmpty(callToAction)) {
                callToActionButton.setText(callToAction);
            }
            callToActionButton.setVisibility(View.VISIBLE);

            // Tracks events with adListener and registers the button as the click target.
            ad.addListener(adListener);
            ad.registerClick(callToActionButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running CardRotateFragment with a new one that flips from frontBitmap to
     * backBitmap. When an old fragment was removed, the add waits 300 ms; otherwise it runs
     * immediately. The transitioning check inside the delayed task drops a second request that
     * arrives during a flip.
     */
    private void showRotationCard(final boolean onlyRotation, final boolean reverseRotation, final Bitmap frontBitmap, final Bitmap backBitmap) {
        if (!isFinishing()) {
            final boolean removedFragment = removeCardFragment();
            cardContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!transitioning) {
                        transitioning = true;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        final Bundle args = new Bundle();
                        args.putBoolean("EXTRA_ONLY_ROTATION_CARD", onlyRotation);
                        args.putBoolean("EXTRA_ROTATE_REVERSE", reverseRotation);

                        CardRotateFragment c = CardRotateFragment.newInstance(args);
                        c.setBitmaps(frontBitmap, backBitmap);
                        transaction
                                .add(R.id.fragment_container, c, CardRotateFragment.class.getName())
                                .commitAllowingStateLoss();
                        // Runs the add at once, so the fragment exists before the next queued
                        // message.
                        fragmentManager.executePendingTransactions();
                    }
                }
            }, removedFragment ? 300 : 0);
        }
    }

    /**
     * Returns whether a fragment was found and removed. The caller uses this to decide whether to
     * delay the next add.
     */
    private boolean removeCardFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(CardRotateFragment.class.getName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        if (item.getItemId() == android.R.id.home) {
            // The home arrow goes through the same flip-back exit as the back key.
            onBackPressed();
            Analytics.logEvent("event_ad_card_back");
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public final void onClick2(AdError2 adError)
    {
        // Settles the spinning button to an upright angle and only then clears refreshing, so no
        // click can start a new load during the settle animation.
        rotateButton(refreshButton, new Runnable() {
            @Override
            public final void run() {
                refreshing = false;
            }
        });
    }

    @Override
    public final void onLoaded2(List<NativeAd> nativeAds)
    {
        boolean loaded = false;
        // Only a non-empty list replaces the ad. The old ad is unregistered and destroyed first,
        // and only the first list entry is used.
        if (nativeAds != null && nativeAds.size() > 0) {
            if (currentAd != null) {
                currentAd.unregisterView();
                currentAd.destroy();
            }
            currentAd = nativeAds.get(0);
            AdManager.AdPolicy.onAdsLoaded(this, nativeAds);
            loaded = true;
        }

        currentAd.addListener(this);
        // During a flip the new ad is stored but not shown.
        if (!transitioning) {
            if (loaded) {
                useSecondaryContainer = true;
                // Snapshot of the card as it is now, taken before the new ad is bound; it is the
                // front face of the flip.
                final Bitmap nativeBitmap = ViewUtils.copyBitmap(ViewUtils.captureView(secondaryContainer, true));
                // Without a snapshot there is nothing to flip from, so the new ad is bound
                // straight into the visible container.
                if (nativeBitmap == null) {
                    secondaryContainer.setVisibility(View.VISIBLE);
                    bindAd(currentAd);
                    rotateButton(refreshButton, null);
                    refreshing = false;
                } else {
                    // Puts the old card image on top, offset by imageTranslation, so the bind
                    // behind it is hidden. After layout the new ad is bound and given 500 ms to
                    // render. It is then captured and flipped in from the old image.
                    setCardImage(true, nativeBitmap);
                    ViewUtils.runWhenLaidOut(backgroundImage, new Runnable() {
                        @Override
                        public void run() {
                            secondaryContainer.setVisibility(View.VISIBLE);
                            bindAd(currentAd);
                            secondaryContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Bitmap nativeBitmapNew = ViewUtils.copyBitmap(ViewUtils.captureView(secondaryContainer, true));
                                    if (nativeBitmapNew != null) {
                                        secondaryContainer.setVisibility(View.INVISIBLE);
                                        if (!transitioning) {
                                            showRotationCard(true, false, nativeBitmap, nativeBitmapNew);
                                            refreshing = false;
                                        }
                                    } else {
                                        // Capture failed: drop the overlay image and leave the
                                        // freshly bound card as it is.
                                        setCardImage(false, null);
                                        refreshing = false;
                                    }
                                }
                            }, 500);
                            rotateButton(refreshButton, null);
                        }
                    });
                }
            } else {
                rotateButton(refreshButton, new Runnable() {
                    @Override
                    public void run() {
                        refreshing = false;
                    }
                });
            }
        }
    }

    /**
     * True shows the bitmap with an offset that depends on useSecondaryContainer; false clears and
     * removes the image.
     */
    private void setCardImage(boolean animatePosition, Bitmap animateBitmap) {
        if (animatePosition) {
            float ty = useSecondaryContainer ? imageTranslation : 0f;
            backgroundImage.setTranslationY(ty);
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setImageBitmap(animateBitmap);
        } else {
            backgroundImage.setImageBitmap(null);
            backgroundImage.setTranslationY(0f);
            backgroundImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super. The activity closes from onRotationEnd once the reverse flip, from
        // the current card back to the launch snapshot, has played. Presses during a flip or after
        // the first press do nothing.
        if (!transitioning && !backPressed) {
            backPressed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Bitmap nativeBitmap = ViewUtils.captureView(cardContainer, true);
                    finishing = true;
                    useSecondaryContainer = false;
                    showRotationCard(useSecondaryContainer, true, nativeBitmap, cachedBitmap);
                }
            }, 500);
        }
    }

    @Override
    public final void onRotationStart() {
        // While closing, only the card is hidden; the overlay and background stay as they are
        // until finish.
        if (finishing) {
            cardContainer.setVisibility(View.INVISIBLE);
        } else {
            // The fragment draws the flip from here on, so the real container is hidden and the
            // overlay image dropped.
            fragmentContainer.setBackgroundResource(R.color.transparent);

            if (useSecondaryContainer) {
                secondaryContainer.setVisibility(View.INVISIBLE);
            } else {
                cardContainer.setVisibility(View.INVISIBLE);
            }

            setCardImage(false, null);
        }
    }

    @Override
    public final void onRotationEnd() {
        if (finishing) {
            finish();
        } else {
            if (useSecondaryContainer) {
                secondaryContainer.setVisibility(View.VISIBLE);
            } else {
                cardContainer.setVisibility(View.VISIBLE);
            }
            // The real container is visible again, so the fragment that drew the flip is removed.
            removeCardFragment();
        }
        transitioning = false;
    }

    /**
     * Cancels the endless refresh spin and turns the button forward to the next full turn before
     * running completion. Example: at 450 degrees, 450 % 360 = 90 and the offset is 270, so it
     * animates 450 to 720. At 720 the remainder is 0 and completion runs at once. The angle is
     * truncated to int first, so 123.7 counts as 123.
     */
    private void rotateButton(FloatingActionButton fab, final Runnable completion) {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }

        int currentAngle = (int) fab.getRotation();
        int offset = 0;
        float modRotation = currentAngle % 360;
        if (modRotation != 0) {
            offset = (int) (360 - modRotation);
            ObjectAnimator animator = ObjectAnimator.ofFloat(fab, View.ROTATION, currentAngle, currentAngle + offset);
            animator.setDuration(400);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (completion != null) {
                        completion.run();
                    }
                }
            });
            animator.start();
        } else {
            if (completion != null) {
                completion.run();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Only one refresh at a time, and none during a rotation. The button spins endlessly until
     * onLoaded2 or onClick2 settles it. With no network, only a toast is shown.
     */
    @Override
    public void onClick(View view) {
        // Each repeat turns the button 360 degrees from its angle at the click; rotateButton later
        // cancels this animator.
        if (!transitioning && view == refreshButton && !refreshing) {
            refreshing = true;
            if (DisplayUtils.isNetworkAvailable(this)) {
                FloatingActionButton fab = refreshButton;
                float rotation = fab.getRotation();
                rotationAnimator = ObjectAnimator.ofFloat(fab, View.ROTATION, rotation, rotation + 360);
                rotationAnimator.setDuration(400);
                rotationAnimator.setInterpolator(new LinearInterpolator());
                rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
                rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                rotationAnimator.start();

                // This activity is the listener, so the result arrives in onLoaded2 or onClick2.
                LoadRequest.Builder builder = new LoadRequest.Builder().setAdListener(this);
                adLoader.load(builder.build());

                Analytics.logEvent("event_ad_card_refresh");
            } else {
                Toast.makeText(this, R.string.installed_no_network, Toast.LENGTH_SHORT).show();
                refreshing = false;
            }
        }
    }

    @Override
    public final void onClick2(NativeAd nativeAd)
    {
    }

    @Override
    public final void onImpression(NativeAd nativeAd)
    {
        // Reacts only to the ad on screen. It starts another load whose builder sets no listener,
        // so this activity gets no callback for it.
        if (nativeAd == currentAd)
        {
            LoadRequest.Builder builder = new LoadRequest.Builder();
            adLoader.load(builder.build());
        }
    }
}
