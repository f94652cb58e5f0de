/*
 * Builds the result card: a summary of the percentage gained and memory freed, then one bottom
 * section chosen by priority. A shortcut prompt (type 1) shows once, while no clean shortcut
 * exists; failing that, a white list prompt (type 2) shows once when the launcher asks for it;
 * failing that, an ad cached in MemoryCache is bound (type 3). With no usable ad the type stays 0
 * and the card closes itself after three seconds. Button taps log a close event by type and then
 * call dismissWithAnimation(), which fades the card and finishes the activity. onDestroy releases
 * the ad, image loads and cache entries.
 */
package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.ads.AdEventTracker2;
import com.zenralix.parallel.ads.formats.EmptyNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.ui.OptimizerWhiteActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.MemoryCache;
import com.zenralix.parallel.utility.ShortcutHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.TintedBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class CleanResultFragment extends BaseFragment implements OnClickListener {

    private View rootView;
    private ImageButton closeButton;

    private TextView improveText;
    private ViewStub promptStub;
    private View promptView;
    private ImageView promptIcon;
    private TextView promptTitle;
    private Button actionButton;

    private LinearLayout adContainer;
    private NativeAd nativeAd;
    /**
     * Package-private so the ad listener can mark the placement shown on impression; it is null
     * when no placement was cached.
     */
    PlacementLoader adPlacement;
    /**
     * Card width in pixels: the screen width minus the padding on both sides.
     */
    private int adWidth;

    private int improvePercent;
    private long cleanedPsMemory, cleanedSystemMemory;
    private boolean needPromptWhiteList;
    /**
     * Stays 0 when neither a prompt nor an ad is shown; the activity reads it to choose tracking
     * and back handling.
     */
    private int resultType;
    private Interpolator interpolator = new AnimationInterpolator();
    /**
     * Becomes true only after an ad view has been bound and added; from then on the activity
     * ignores the back key.
     */
    private boolean adShown = false;
    /**
     * Logo loads started here are kept so onDestroy can cancel any that are still pending.
     */
    private List<ImageLoader.ImageContainer> imageRequests = new ArrayList<>();

    public static CleanResultFragment newInstance(Bundle bundle) {
        CleanResultFragment fragment = new CleanResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * if the ad is showing, it will return true, otherwise return false
     */
    public final boolean isAdShown() {
        return adShown;
    }

    /**
     * @return 1 if prompt add clean shortcut, 2 if prompt add item to white list, 3 if ad, 0 otherwise
     */
    public final int getResultType() {
        return resultType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so its layout params are built here: full width,
        // wrapped height, centred in the activity's FrameLayout.
        rootView = inflater.inflate(R.layout.f_clean_result, null);
        FrameLayout.LayoutParams rootParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Each side gets 8 percent of the screen width as padding, so a 1080 px screen gives 86 px
        // per side.
        int horizontalBorderOffset = (int) (screenWidth * 0.08f);
        rootParams.gravity = Gravity.CENTER;
        rootView.setPadding(horizontalBorderOffset, rootView.getPaddingTop(), horizontalBorderOffset, rootView
                .getPaddingBottom());
        rootView.setLayoutParams(rootParams);

        Bundle arguments = getArguments();
        // These keys match the ones put by CleanResultActivity.launch.
        improvePercent = arguments.getInt("EXTRA_IMPROVE_PERCENT");
        cleanedPsMemory = arguments.getLong("EXTRA_CLEANED_PS_MEMORY");
        cleanedSystemMemory = arguments.getLong("EXTRA_CLEANED_SYSTEM_MEMORY");
        needPromptWhiteList = arguments.getBoolean("EXTRA_NEED_PROMPT_WHITE_LIST");

        improveText = (TextView) rootView.findViewById(R.id.tv_improve_result);

        final int percent = improvePercent;
        final long psMemorySize = cleanedPsMemory;
        final long sysMemorySize = cleanedSystemMemory;
        final Context context = getActivity();
        Resources resources = context.getResources();

        // When neither amount is positive, nothing was freed, and only the plain memory message is
        // shown.
        if (psMemorySize <= 0 && sysMemorySize <= 0) {
            improveText.setText(R.string.memory_is_good);
        } else {
            String cleanedPsSize = Formatter.formatFileSize(context, psMemorySize);
            String cleanedSysSize = Formatter.formatFileSize(context, sysMemorySize);
            final String originalOpmStringWithoutPercent =
                    resources
                            .getString(R.string.memory_is_improved, ViewUtils.isRtl(context) ? ("%" + String
                                    .valueOf(percent)) :
                                    (String.valueOf(percent) + "%"));
            final StringBuffer resultString =
                    new StringBuffer(originalOpmStringWithoutPercent);
            String tmp;
            // Each freed amount adds its own line only when it is positive, so the text has one to
            // three lines.
            if (psMemorySize > 0) {
                tmp = resources.getString(R.string.final_clean_result, cleanedPsSize);
                resultString.append("\n").append(tmp);
            }
            if (sysMemorySize > 0) {
                tmp = resources.getString(R.string.final_update_Sysclean_result, cleanedSysSize);
                resultString.append("\n").append(tmp);
            }
            final SpannableString result = new SpannableString(resultString);
            // The headline starts the buffer, so index is 0. Both spans apply only to the
            // headline, enlarging it by a third and tinting it, and leave the lines below in the
            // default style.
            final int index = resultString.indexOf(originalOpmStringWithoutPercent);
            result.setSpan(new RelativeSizeSpan(1.333f),
                    index, index + originalOpmStringWithoutPercent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(Color.parseColor("#4A4A4A")),
                    index, index + originalOpmStringWithoutPercent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            improveText.setText(result);
        }

        boolean addedShortcut = ConfigPreferences.getInstance().getBooleanWithDefault(
                "has_prompt_create_clean_shortcut");

        // The shortcut prompt needs both conditions: no existing clean shortcut and no earlier
        // showing of this prompt.
        if (!ShortcutHelper.hasOwnShortcut(getActivity(), getString(R.string.shortcut_clean))
                && !addedShortcut) {
            resultType = 1;
            // The flag is saved as soon as the prompt is chosen, so it appears at most once
            // whether or not the user acts on it.
            ConfigPreferences.getInstance().putBoolean2("has_prompt_create_clean_shortcut", true);
            initPromptLayout();
            resources = getActivity().getResources();
            String shortcutString = resources.getString(R.string.shortcut_clean);
            String shortcutDescription = resources.getString(R.string.speed_up_device);
            // Uses the same two-line layout as the result text: a larger, tinted title over a
            // description line.
            StringBuffer resultString = new StringBuffer(shortcutString);
            resultString.append("\n").append(shortcutDescription);
            SpannableString result = new SpannableString(resultString);
            int index = resultString.indexOf(shortcutString);
            result.setSpan(new RelativeSizeSpan(1.333f), index, index + shortcutString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(Color.parseColor("#4A4A4A")), index,
                    index + shortcutString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            promptTitle.setText(result);
            actionButton.setText(R.string.add_Std);
            promptIcon.setImageResource(R.drawable.clean_result_enhance);
            FeatureManager.trackEvent("event_debut_show_clean_result_page");
            // Returning here skips the ad, so a prompt and an ad never share the card.
            return rootView;
        }
        boolean promptWhiteList = ConfigPreferences.getInstance().getBooleanWithDefault(
                "has_prompt_create_white_list");
        // needPromptWhiteList comes from the launcher; the stored flag again limits this prompt to
        // a single showing.
        if (needPromptWhiteList && !promptWhiteList) {
            resultType = 2;
            ConfigPreferences.getInstance().putBoolean2("has_prompt_create_white_list", true);
            initPromptLayout();
            resources = getActivity().getResources();
            String shortcutString = resources.getString(R.string.prompt_add_white_list);
            String shortcutDescription = resources.getString(R.string.white_list_protect_desc);
            StringBuffer resultString = new StringBuffer(shortcutString);
            resultString.append("\n").append(shortcutDescription);
            SpannableString result = new SpannableString(resultString);
            int index = resultString.indexOf(shortcutString);
            result.setSpan(new RelativeSizeSpan(1.333f), index, index + shortcutString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(Color.parseColor("#4A4A4A")), index,
                    index + shortcutString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            promptTitle.setText(result);
            actionButton.setText(R.string.white_list_protect);
            promptIcon.setImageResource(R.drawable.clean_result_private_space);
            FeatureManager.trackEvent("event_show_clean_result_page_with_white_list");
            return rootView;
        } else {
            // The ad and its placement are read from MemoryCache under fixed keys; onDestroy
            // removes both.
            nativeAd = (NativeAd) MemoryCache.getInstance().get("clean_assistant_ad_key");
            adPlacement = (PlacementLoader) MemoryCache.getInstance()
                    .get("clean_assistant_placement_key");
            // An ad without a title counts as missing. The card then stays up for 3000 ms and
            // fades out, with no close button set up on this path.
            if (nativeAd == null || TextUtils.isEmpty(nativeAd.getTitle())) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissWithAnimation();
                    }
                }, 3 * 1000);
                return rootView;
            }

            resultType = 3;
            // For example, 1080 - 2 * 86 = 908 px.
            adWidth = screenWidth - (horizontalBorderOffset << 1);
            initCloseButton();
            adContainer = (LinearLayout) rootView.findViewById(R.id.layout_result_ad_container);
            View adView = nativeAd.createView(getContext(), LayoutInflater.from(getContext()).inflate(R.layout.ad_template
                    , null, false));
            final TextView tvTitle = (TextView) adView.findViewById(R.id.tv_title);
            final TextView tvDesc = (TextView) adView.findViewById(R.id.tv_desc);
            final ImageView ivIcon = (ImageView) adView.findViewById(R.id.iv_icon);
            final ImageView ivCover = (ImageView) adView.findViewById(R.id.iv_cover);
            final TextView tvSponsored = (TextView) adView.findViewById(R.id.tv_sponsored);
            final TextView tvCTA = (TextView) adView.findViewById(R.id.tv_cta);
            final View viewIconContainer = adView.findViewById(R.id.ll_icon_container);
            final AppCompatRatingBar ratingBar = (AppCompatRatingBar) adView.findViewById(R.id
                    .rating);
            final TextView tvInstalls = (TextView) adView.findViewById(R.id.tv_installs);
            final TextView tvSponsoredBadge = (TextView) adView.findViewById(R.id.tv_sponsored_badge);
            final ImageView ivLogo = (ImageView) adView.findViewById(R.id.iv_logo);
            final View llRating = adView.findViewById(R.id.ll_rating);

            nativeAd.addListener(new AdEventTracker2());

            tvSponsored.setText(nativeAd.getDescription());

            ViewGroup.LayoutParams coverLayoutParams = ivCover.getLayoutParams();
            coverLayoutParams.width = adWidth;
            // The cover keeps a 2.3 to 1 ratio, so a width of 908 px gives a height of 394 px.
            coverLayoutParams.height = (int) (coverLayoutParams.width / 2.3f);
            ivCover.setLayoutParams(coverLayoutParams);

            FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(DisplayUtils
                    .dpToPx(getContext().getApplicationContext(), 77), DisplayUtils
                    .dpToPx(getContext().getApplicationContext(), 77));
            // The 77 dp icon is placed 38 dp above the cover's bottom edge, so about half of it
            // overlaps the cover.
            iconLayoutParams.topMargin = coverLayoutParams.height - DisplayUtils.dpToPx(getContext()
                    .getApplicationContext(), 38);
            iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            viewIconContainer.setLayoutParams(iconLayoutParams);

            nativeAd.bindView(getContext().getApplicationContext(), new NativeAd.ViewHolder()
                    .setMediaView(ivCover).setTitleView(tvTitle)
                    .setDescriptionView(tvDesc)
                    .setIconView(ivIcon)
                    .setCallToActionView(tvCTA));

            if (nativeAd.isAppAd()) {
                NativeAd.Rating findRating = nativeAd.getRating();
                // The shown rating is never below 4: a reported 3.2 or a missing rating shows 4.0,
                // while 4.6 shows 4.6.
                float targetRatingValue = (findRating != null && findRating.getValue() > 0.0 && findRating
                        .getValue() > 4.0) ?
                        (float) findRating
                        .getValue() :
                        4.0f;

                if (ratingBar != null) {
                    ratingBar.setVisibility(View.VISIBLE);
                    llRating.setVisibility(View.VISIBLE);
                    ratingBar.setRating(targetRatingValue);
                }
                tvSponsored.setVisibility(View.GONE);
                tvInstalls.setVisibility(View.VISIBLE);
            } else {
                tvInstalls.setVisibility(View.GONE);
                llRating.setVisibility(View.GONE);
                tvSponsored.setVisibility(View.VISIBLE);
                // An EmptyNativeAd also has its icon and icon container hidden.
                if (nativeAd instanceof EmptyNativeAd) {
                    ivIcon.setVisibility(View.GONE);
                    viewIconContainer.setVisibility(View.GONE);
                }
            }

            // The type id selects the attribution. Types 2 and 7 show the text badge, type 3 shows
            // the ad's logo image, and type 4 shows neither. Any other id leaves both as the
            // layout set them.
            switch (nativeAd.getTypeId()) {
                case 2:
                    tvSponsoredBadge.setVisibility(View.VISIBLE);
                    ivLogo.setVisibility(View.GONE);
                    break;
                case 3:
                    tvSponsoredBadge.setVisibility(View.GONE);
                    ivLogo.setVisibility(View.VISIBLE);
                    final NativeAd.ImageInfo logo = nativeAd.getLogo();
                    if (logo != null && !TextUtils.isEmpty(logo.getUrl())) {
                        // The logo request is tracked so that onDestroy can cancel it if it is
                        // still loading.
                        ViewUtils.trackImageRequest(imageRequests, ViewUtils.loadImage(ivLogo, logo.getUrl(), 0, getResources
                                ().getDimensionPixelSize(R.dimen.ad_logo_high)));
                    }
                    break;
                case 4:
                    tvSponsoredBadge.setVisibility(View.GONE);
                    ivLogo.setVisibility(View.GONE);
                    break;
                case 7:
                    tvSponsoredBadge.setVisibility(View.VISIBLE);
                    ivLogo.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // The whole ad view is registered for clicks before it is added to the container.
            nativeAd.registerClick(adView);
            adContainer.addView(adView);
            // This listener closes the card after an ad click and marks the placement shown on
            // impression.
            nativeAd.addListener(new CleanResultFragmentAdListener(this));
            adShown = true;
            return rootView;
        }
    }

    private void initPromptLayout() {
        // Prompts get a close button as well as the ad.
        initCloseButton();
        promptStub = (ViewStub) rootView.findViewById(R.id.stub_prompt);
        // A ViewStub can be inflated only once; each onCreateView takes a single prompt branch, so
        // this runs at most once per view.
        promptView = promptStub.inflate();
        final int paddingVertical = DisplayUtils.dpToPx(getActivity(), 22);
        final int paddingHorizontal = DisplayUtils.dpToPx(getActivity(), 24);
        promptView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        promptTitle = (TextView) rootView.findViewById(R.id.tv_result_prompt_title);
        promptIcon = (ImageView) rootView.findViewById(R.id.iv_result_icon);
        // On the ad path this field stays null, so taps on the ad's own call-to-action never match
        // it in onClick.
        actionButton = (Button) rootView.findViewById(R.id.tv_cta);
        actionButton.setOnClickListener(this);
    }

    private void initCloseButton() {
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close_result);
        Resources resources = getResources();
        closeButton.setImageDrawable(new TintedBitmapDrawable(resources,
                resources.getColor(R.color.current_tint_color)));
        // The close button is made visible only here, that is, for the prompt and ad types.
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // nativeAd is null when no ad was cached or when a prompt was chosen first.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        ViewUtils.cancelImageRequests(imageRequests);
        // Clearing the keys keeps a later result screen from reusing this ad or placement.
        MemoryCache.getInstance().remove("clean_assistant_ad_key");
        MemoryCache.getInstance().remove("clean_assistant_placement_key");
    }

    @Override public void onClick(View v) {
        if (v == actionButton) {
            switch (resultType) {
                case 1:
                    String shortcutString = getString(R.string.shortcut_clean);
                    // Checks again on tap, since a shortcut may have been created after the card
                    // was built; either way, a toast reports the outcome.
                    if (ShortcutHelper.hasOwnShortcut(getActivity(), shortcutString)) {
                        Toast
                                .makeText(getActivity(), R.string.toast_shortcut_exists, Toast
                                        .LENGTH_SHORT).show();
                    } else {
                        Intent addIntent = new Intent();
                        // The shortcut starts CleanAssistantActivity with this action string.
                        addIntent.setAction("com.zenralix.parallel.intl.ACTION_LAUNCH_CLEAN_ASSISTANT");
                        addIntent.setComponent(new ComponentName(getActivity(),
                                CleanAssistantActivity.class));
                        Bitmap bitmap = ViewUtils.decodeBitmap(getResources(), R.drawable.clean_result_enhance);
                        ShortcutHelper.addShortcut(getActivity(), bitmap, shortcutString, addIntent);
                        Toast.makeText(getActivity(), R.string.toast_shortcut_created, Toast
                                .LENGTH_SHORT).show();
                    }
                    FeatureManager.trackDebutClose("byAddButton");
                    break;
                case 2:
                    getActivity().startActivity(
                            new Intent(getActivity(), OptimizerWhiteActivity.class).addFlags
                                    (Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The white list screen is started before this card fades out and finishes its
                    // activity.
                    FeatureManager.trackCloseWhiteList("byAddButton");
                    break;
                default:
                    break;
            }
            // Every action button tap closes the card, whatever the type.
            dismissWithAnimation();
        } else if (v == closeButton) {
            switch (resultType) {
                case 1:
                    FeatureManager.trackDebutClose("byClose");
                    break;
                case 2:
                    FeatureManager.trackCloseWhiteList("byClose");
                    break;
                case 3:
                    // Only the ad close passes the ad itself to tracking.
                    FeatureManager.trackAdCloseClick(this.nativeAd);
                    break;
                default:
                    break;
            }
            dismissWithAnimation();
        }
    }

    public final void dismissWithAnimation() {
        // Fades the whole card from opaque to transparent over 400 ms.
        final ObjectAnimator animator =
                ObjectAnimator.ofFloat(rootView, View.ALPHA, 1, 0).setDuration(400);
        animator.setInterpolator(interpolator);
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // The listener removes itself, so the animator keeps no reference to this
                // fragment.
                animator.removeListener(this);
                // If the fragment was detached during the fade, getActivity() would return null,
                // so nothing more is done.
                if (isAdded()) {
                    // The task is sent to the background before the activity finishes, so closing
                    // does not bring up another screen of this task.
                    getActivity().moveTaskToBack(true);
                    getActivity().finish();
                }
            }
        });
        animator.start();
    }
}
