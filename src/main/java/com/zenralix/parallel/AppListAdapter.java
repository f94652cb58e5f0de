/*
 * Adapts a list of PackageData items into home-page grid cells for a RecyclerView. Each cell shows
 * either an installed package, a pending install, or a special card (control center, incognito
 * install, browser, gift box, native ad, blank). onBindViewHolder fills in the icon, title, badge
 * and install progress, then starts any one-shot animation the item's flags ask for. Every
 * animation calls setDataVisible(false) when it starts and setDataVisible(true) when it ends.
 * While the flag is false, setDownloadInfos only stores the new map, and the full refresh waits
 * until the animation has finished. Cell height and badge weight come from the available width,
 * and remote image loads are collected so cancelImageLoads can stop them.
 */
package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.ads.formats.FbNativeAd;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.model.AppInstallInfo;
import com.zenralix.parallel.model.DownloadInfo;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.utility.AccountHelper;
import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.OfferAppsStore;
import com.zenralix.parallel.utility.RandomUtils;
import com.zenralix.parallel.utility.ViewAnimatorHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.ui.tour.TourManager;
import com.zenralix.parallel.ui.tour.bubble.TipsPopup;
import com.zenralix.parallel.widgets.MarqueeTextView;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.drawable.FixedSizeDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native ad cards (view type 3) use a FrameLayout wrapper whose content bindNativeAd replaces.
 * Every other type uses the inflated list item directly.
 */
public final class AppListAdapter extends BaseItemAdapter {
    private final WindowManager windowManager;
    /**
     * Cell height in pixels, set to a third of the available width. If it is 0, onBindViewHolder
     * copies it from the first measured cell.
     */
    private int itemHeight;
    /**
     * Download progress keyed by download id, read for install status 104. This is the map
     * currently in use; pendingDownloadInfos holds a newer one that is waiting to be applied.
     */
    private Map<Long, DownloadInfo> downloadInfos;
    private PlacementLoader giftBoxPlacement;
    private PlacementLoader cardPlacement;
    /**
     * Gate that is false while a cell animation runs. When false, setDownloadInfos defers its
     * refresh and refreshIfVisible does nothing, so a rebind cannot interrupt the animation.
     */
    private boolean dataVisible = true;
    /**
     * Last map given to setDownloadInfos. setDataVisible(true) applies it and then clears it.
     */
    private Map<Long, DownloadInfo> pendingDownloadInfos;
    private int iconSize;

    private PackageManager packageManager;
    boolean tipsEnabled = false;
    boolean primaryEnabled = false;
    /**
     * Set once the gift box flip has finished, so later binds of the gift box cell start the
     * shimmer straight away.
     */
    boolean shimmerEnabled = false;
    /**
     * Set once the native ad flip has finished, so later binds restart the title marquee and add
     * its shadow.
     */
    boolean marqueeEnabled = false;
    Interpolator textInterpolator = new AnimationInterpolator();
    Interpolator reboundInterpolator = ReboundInterpolator.create();
    /**
     * Volley image requests started while binding, kept so cancelImageLoads can cancel them all
     * together.
     */
    private List<ImageLoader.ImageContainer> imageContainers = new ArrayList<>();
    /**
     * Compared with one fixed action string in the click-app tip check. If the two are equal, the
     * tip is not shown.
     */
    String sourceAction = "";
    /**
     * Cell width in pixels, captured from the first bound cell. bindNativeAd uses it as the width
     * of the ad view it adds.
     */
    private int itemWidth;
    private boolean titleAnimationEnabled = true;
    /**
     * Small and large layers for the incognito install icon. They are built once and shared by
     * every LayerDrawable the adapter creates.
     */
    private Drawable smallDrawable;
    private Drawable largeDrawable;
    /**
     * Layout weight for the badge container, derived from itemHeight by computeItemWeight.
     */
    private float itemWeight;
    /**
     * Most recent overlay window created by flipAnimate. removeOverlay removes this one.
     */
    private View overlayView;

    /**
     * Derives the cell height from containerWidth with integer division, so 1080 gives 360 and
     * 1000 gives 333. It then builds the two fixed-size incognito layers, 24dp and the card icon
     * dimension, before computing the badge weight.
     */
    public AppListAdapter(Context context, int containerWidth) {
        super(context);
        mContext = context;
        new Handler(context.getMainLooper());
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        itemHeight = containerWidth / 3;
        iconSize = DisplayUtils.dpToPx(context, 50);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int smallSize = DisplayUtils.dpToPx(context, 24);
        int largeSize = DisplayUtils.getDimensionPixelSize(context, R.dimen.home_page_card_icon_size);
        smallDrawable = new FixedSizeDrawable(resources.getDrawable(R.drawable.light), smallSize, smallSize);
        largeDrawable = new FixedSizeDrawable(resources.getDrawable(R.drawable.incognito_app_bg), largeSize, largeSize);
        itemWeight = computeItemWeight(itemHeight);
    }

    /**
     * Cancels every image request collected in imageContainers, including those for cells that
     * have scrolled away.
     */
    public final void cancelImageLoads() {
        ViewUtils.cancelAll(imageContainers);
    }

    /**
     * Subtracts 80dp and twice 16dp (the << 1) from the cell height, splits the remainder into
     * four with integer division, and returns 2 plus 16dp divided by that quarter. At density 1
     * with itemHeight 240: (240 - 80 - 32) / 4 = 32, so the weight is 2 + 16/32 = 2.5.
     */
    private float computeItemWeight(int itemHeight) {
        int itemWidth = (itemHeight - DisplayUtils.dpToPx(mContext, 80)
                - (DisplayUtils.dpToPx(mContext, 16) << 1)) / 4;
        return 2f + DisplayUtils.dpToPxFloat(mContext, 16f) / itemWidth;
    }

    /**
     * Recomputes the cell height and badge weight for a new width, then rebinds every item so the
     * existing cells resize.
     */
    public final void setAvailableWidth(int width) {
        itemHeight = width / 3;
        itemWeight = computeItemWeight(itemHeight);
        notifyDataSetChanged();
    }

    /**
     * Maps an item to a view type by checking the most specific EmptyPackageInfo subclasses before
     * the base class. The order matters: checking EmptyPackageInfo first would send ad, gift box
     * and browser cards to type 4. Native ad is 3, gift box 2, browser 5, any other
     * EmptyPackageInfo 4, and real packages or a null info 1.
     */
    @Override
    public final int getItemViewType(int position) {
        PackageInfo info = getPackageData(position).getPackageInfo();
        if (info != null && info instanceof EmptyPackageInfo.NativeADCardPackageInfo) {
            return 3;
        } else if (info != null && info instanceof EmptyPackageInfo.GiftBoxPackageInfo) {
            return 2;
        } else if (info != null && info instanceof EmptyPackageInfo.BrowserPackageInfo) {
            return 5;
        } else if (info != null && info instanceof EmptyPackageInfo) {
            return 4;
        }
        return 1;
    }

    /**
     * Narrows the argument to PackageData before removing it, so passing any other type throws
     * ClassCastException.
     */
    @Override
    public final boolean removeItem(Object data) {
        return super.removeItem((PackageData) data);
    }

    @Override
    public final Object getItem(int position) {
        return getPackageData(position);
    }

    /**
     * The holder is recycled, so every bind must reset state that an earlier item may have left on
     * it: mark, summary, backgrounds, badge, enabled state and visibility.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;
        PackageData data = getPackageData(position);
        // Applies the computed size only when it is known. The 0.01 tolerance avoids a new layout
        // pass just because of tiny float differences in the weight.
        if (itemHeight > 0) {
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) listItemViewHolder.badgeContainer.getLayoutParams();
            if (Math.abs(layoutParams.weight - itemWeight) > 0.01f) {
                layoutParams.weight = itemWeight;
                listItemViewHolder.badgeContainer.setLayoutParams(layoutParams);
            }

            ViewGroup.LayoutParams vlp = listItemViewHolder.itemView.getLayoutParams();
            if (vlp.height != itemHeight) {
                vlp.height = itemHeight;
                listItemViewHolder.itemView.setLayoutParams(vlp);
            }
        }
        // The background repeats every nine positions; see getBackgroundForPosition.
        listItemViewHolder.itemView.setBackgroundResource(getBackgroundForPosition(position));
        // Clears the mark before deciding whether this item needs it, so a recycled holder does
        // not keep one.
        listItemViewHolder.iconView.enableMark(false);
        if (data != null && data.getAppInstallInfo() != null) {
            AppInstallInfo info = data.getAppInstallInfo();
            // The mark is shown only when all three hold: install type 5, status 100, and the
            // package is present on the device.
            boolean isLuckModeApp = info.getInstallType() == 5
                    && info.getInstallStatus() == 100
                    && DisplayUtils.isPackageInstalled(mContext, data.getPackageName());
            if (isLuckModeApp) {
                listItemViewHolder.iconView.enableMark(true);
                listItemViewHolder.iconView.setMarkDrawable(getPlaceholderDrawable());
            }
        }

        PackageInfo packageInfo = data.packageInfo;
        // Hidden by default; only a real package with a positive service count makes the summary
        // visible below.
        listItemViewHolder.summaryView.setVisibility(View.INVISIBLE);
        if (packageInfo instanceof EmptyPackageInfo) {
            if (packageInfo instanceof EmptyPackageInfo.ControlCenterPackageInfo) {
                listItemViewHolder.iconView.setImageDrawable(null);
                listItemViewHolder.iconView.setBackgroundResource(R.drawable.control_center_bg);
                listItemViewHolder.titleView.setText(R.string.control_center);
            } else if (packageInfo instanceof EmptyPackageInfo.IncognitoInstallPackageInfo) {
                listItemViewHolder.iconView.setImageDrawable(null);
                LayerDrawable layerDrawable;
                // Once the incognito install page has been shown, only the large layer is drawn.
                // Before that, the small layer is stacked on top of it.
                if (ConfigPreferences.getInstance().getBooleanWithDefault("has_show_incognito_install_page")) {
                    Drawable[] layers = new Drawable[] {
                            largeDrawable,
                    };
                    layerDrawable = new LayerDrawable(layers);
                } else {
                    Drawable[] layers = new Drawable[] {
                            largeDrawable, smallDrawable,
                    };
                    layerDrawable = new LayerDrawable(layers);
                    // Insets the small layer on its right and bottom by the size difference, which
                    // pins it to the top-left corner. With intrinsic sizes of 48px and 24px, the
                    // insets are 24 and 24, so the small layer occupies the top-left 24x24.
                    layerDrawable.setLayerInset(1, 0, 0, largeDrawable.getIntrinsicWidth()
                            - smallDrawable.getIntrinsicWidth(), largeDrawable.getIntrinsicHeight()
                            - smallDrawable.getIntrinsicHeight());
                }
                listItemViewHolder.iconView.setBackgroundDrawable(layerDrawable);
                AccountHelper.getInstance();
                listItemViewHolder.titleView.setText(R.string.app_name_incognito_app_install);
            } else if (packageInfo instanceof EmptyPackageInfo.BrowserPackageInfo) {
                // On first show, the icon is scaled to zero and the title made transparent so the
                // first-show animation further down can reveal them.
                if (data.isFirstShow) {
                    listItemViewHolder.iconView.setScaleY(0);
                    listItemViewHolder.iconView.setScaleX(0);
                    listItemViewHolder.titleView.setAlpha(0f);
                }
                listItemViewHolder.iconView.setBackgroundResource(0);
                listItemViewHolder.iconView.setMiddlePadding();
                listItemViewHolder.iconView.setImageResource(R.drawable.browser_add);
                listItemViewHolder.titleView.setText(R.string.card_title_browser);
            } else if (packageInfo instanceof EmptyPackageInfo.GiftBoxPackageInfo) {
                // Without a placement, the gift box cell binds nothing here and keeps whatever the
                // recycled holder last showed.
                if (giftBoxPlacement != null) {
                    listItemViewHolder.iconView.setBackgroundResource(0);
                    listItemViewHolder.iconView.setNoPadding();
                    // The icon falls back to an ad logo at 58dp and the badge image to a "new"
                    // badge at 24dp. Each request that starts is tracked for cancellation.
                    ImageLoader.ImageContainer container = ViewUtils.loadImage(listItemViewHolder.iconView,
                            giftBoxPlacement.getIconUrl(), R.drawable.ad_logo, DisplayUtils.dpToPx(mContext, 58));
                    if (container != null) {
                        imageContainers.add(container);
                    }
                    container = ViewUtils.loadImage(listItemViewHolder.imageView,
                            giftBoxPlacement.getBadgeUrl(), R.drawable.badges_new, DisplayUtils.dpToPx(mContext, 24));
                    if (container != null) {
                        imageContainers.add(container);
                    }
                    listItemViewHolder.titleView.setText(giftBoxPlacement.getTitle());

                    if (shimmerEnabled) {
                        listItemViewHolder.iconView.startShimmerAnimation();
                    }

                    // The rotate-appear flag is cleared before animating, so a rebind during the
                    // 1200ms flip does not start a second flip.
                    if (data.isRotateAppear()) {
                        data.setRotateAppear(false);

                        final View itemView = listItemViewHolder.itemView;
                        final ParallelIconView iconView = listItemViewHolder.iconView;
                        final View imageView = itemView.findViewById(R.id.imageview_image);

                        // The badge image and title container are hidden before the flip. The
                        // first runnable reveals them at the halfway point, when the cell is
                        // edge-on and the change cannot be seen.
                        if (imageView.getAlpha() != 0) {
                            imageView.setAlpha(0);
                        }
                        if (listItemViewHolder.container.getAlpha() != 0) {
                            listItemViewHolder.container.setAlpha(0);
                        }
                        // Defers refreshes until the end runnable sets dataVisible back to true.
                        // That runnable also starts the shimmer and makes it permanent through
                        // shimmerEnabled.
                        setDataVisible(false);
                        flipAnimate(itemView, new Runnable() {
                            @Override
                            public void run() {
                                listItemViewHolder.container.setAlpha(1.0f);
                                imageView.setAlpha(1.0f);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                setDataVisible(true);
                                iconView.startShimmerAnimation();
                                shimmerEnabled = true;
                            }
                        });
                    }
                }
            } else if (packageInfo instanceof EmptyPackageInfo.NativeADCardPackageInfo) {
                // The item view's tag holds the NativeAd that bindNativeAd last attached. The
                // title container stays gone until an ad has been bound into this holder.
                NativeAd tagObject = (NativeAd) listItemViewHolder.itemView.getTag();
                if (tagObject == null) {
                    listItemViewHolder.container.setVisibility(View.GONE);
                } else {
                    listItemViewHolder.container.setVisibility(View.VISIBLE);
                }
                final EmptyPackageInfo.NativeADCardPackageInfo nativeAdCardPackageInfo =
                        (EmptyPackageInfo.NativeADCardPackageInfo) packageInfo;
                // Without the rotate flag, the ad is bound immediately. With it, binding waits
                // until the flip is edge-on, and the marquee starts once the flip ends.
                if (!data.isRotateAppear()) {
                    bindNativeAd(listItemViewHolder, nativeAdCardPackageInfo.getNativeAd());
                } else {
                    final NativeAd nativeAd =
                            ((EmptyPackageInfo.NativeADCardPackageInfo) data.getPackageInfo()).getNativeAd();
                    data.setRotateAppear(false);
                    setDataVisible(false);

                    Runnable flipRunnable = new Runnable() {
                        @Override
                        public void run() {
                            bindNativeAd(listItemViewHolder, nativeAd);
                        }
                    };

                    Runnable endRunnable = new Runnable() {
                        @Override
                        public void run() {
                            setDataVisible(true);
                            marqueeEnabled = true;
                            listItemViewHolder.titleView.startFor0();
                        }
                    };

                    flipAnimate(listItemViewHolder.itemView, flipRunnable, endRunnable);
                }

                // Once marqueeEnabled is set, each rebind restarts the marquee and adds a
                // translucent black text shadow.
                if (marqueeEnabled && titleAnimationEnabled) {
                    listItemViewHolder.titleView.startFor0();
                    listItemViewHolder.titleView.setShadowLayer(2f, 2f, 0, Color.parseColor("#BF000000"));
                }
            } else if (packageInfo instanceof EmptyPackageInfo.BlankPackageInfo) {
                listItemViewHolder.iconView.setImageDrawable(null);
                listItemViewHolder.iconView.setBackgroundResource(0);
                listItemViewHolder.titleView.setText(null);
            }
            // Runs for every EmptyPackageInfo card, so it relies on each card's packageName.
            bindBadge(listItemViewHolder, listItemViewHolder.badgeView, packageInfo);
        } else {
            // Installed or pending real apps start from a placeholder background and normal
            // padding, because an earlier card binding may have changed both.
            listItemViewHolder.iconView.setBackgroundResource(R.drawable.image_placeholder);
            listItemViewHolder.iconView.setNormalPadding();
            if (packageInfo != null) {
                Drawable drawable = ViewUtils.loadIcon(packageInfo);
                listItemViewHolder.iconView.setImageDrawable(drawable);

                listItemViewHolder.titleView.setText(packageInfo.applicationInfo.loadLabel(packageManager));

                // The count badge adds one to the ResourceClient count when the package is an
                // offer app. For example, a count of 2 for an offer app shows "3"; a total of 0
                // hides the summary.
                int serviceCount = ResourceClient.getInstance(mContext).getCountFor(packageInfo.packageName)
                        + (OfferAppsStore.getInstance().isOfferApp(packageInfo.packageName) ? 1 : 0);
                if (serviceCount > 0) {
                    listItemViewHolder.summaryView.setText(String.valueOf(serviceCount));
                    listItemViewHolder.summaryView.setVisibility(View.VISIBLE);
                } else {
                    listItemViewHolder.summaryView.setVisibility(View.INVISIBLE);
                }

                bindBadge(listItemViewHolder, listItemViewHolder.badgeView, data.packageInfo);

                // Waits for the next pre-draw so the title has a width for the arrow offset. The
                // listener removes itself first, so it runs only once per bind.
                listItemViewHolder.titleView.getViewTreeObserver()
                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                listItemViewHolder.titleView.getViewTreeObserver().removeOnPreDrawListener(this);

                                int homePageLaunchCount = ConfigPreferences.getInstance()
                                        .getIntWithDefault("homepage_launch_count");
                                boolean shownForClick = ConfigPreferences.getInstance()
                                        .getBooleanWithDefault("show_tips_click_app");
                                // The click-app tip needs all of these: tips on, primary off, the
                                // first position, tip not shown yet, a different source action,
                                // and at most two home page launches.
                                if (tipsEnabled && !primaryEnabled && position == 0 && !shownForClick
                                        && !TextUtils.equals(sourceAction,
                                        "com.zenralix.paralel.intl.ACTION_SHOW_HOME_PAGE")
                                        && homePageLaunchCount <= 2) {
                                    // The flag is stored before the popup is shown, so it appears
                                    // at most once. The same key is read and reset by the cling
                                    // branch further down.
                                    ConfigPreferences.getInstance()
                                            .putBoolean2("show_tips_click_app", true);
                                    TipsPopup tipsPopup = new TipsPopup();
                                    // Casts mContext to Activity, so the adapter must be built
                                    // with an Activity context for this tip to work.
                                    tipsPopup.setup((Activity) mContext, listItemViewHolder.titleView,
                                            mContext.getString(R.string.tip_click_app,
                                                    listItemViewHolder.titleView.getText()));
                                    tipsPopup.setClickTarget(listItemViewHolder.itemView);
                                    // Shifts the arrow left by half the title width. A 200px title
                                    // gives an offset of -100.
                                    tipsPopup.setArrowOffset(
                                            (-listItemViewHolder.titleView.getWidth()) / 2);
                                    tipsPopup.show();
                                }
                                return true;
                            }
                        });
            } else {
                // Without a PackageInfo, the cell draws from the install record: a remote icon if
                // a URL exists, and the stored label. The badge is hidden and made non-clickable.
                AppInstallInfo info = data.getAppInstallInfo();
                if (info != null) {
                    if (TextUtils.isEmpty(info.getIconUrl())) {
                        listItemViewHolder.iconView.setImageDrawable(null);
                    } else {
                        ImageLoader.ImageContainer container = ViewUtils.loadImage(listItemViewHolder.iconView,
                                info.getIconUrl(), 0, iconSize);
                        if (container != null) {
                            imageContainers.add(container);
                        }
                    }
                    listItemViewHolder.titleView.setText(info.getPackageLabel());
                } else {
                    listItemViewHolder.iconView.setImageDrawable(null);
                    listItemViewHolder.titleView.setText(null);
                }
                listItemViewHolder.badgeView.setVisibility(View.INVISIBLE);
                listItemViewHolder.badgeContainer.setOnClickListener(null);
                listItemViewHolder.badgeContainer.setClickable(false);
            }
        }

        // Sets the clickable state and progress ring from the install type and status. The
        // progress ring runs 0 to 100, and in types 1 and 2 a cell at status 101 or 106 sits at 90
        // until status 102 animates the last 10.
        final AppInstallInfo installInfo = data.getAppInstallInfo();
        if (installInfo != null) {
            switch (installInfo.getInstallType()) {
                case 1:
                    switch (installInfo.getInstallStatus()) {
                        case 101:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            // For type 1, status 101 overrides the title with the "installed"
                            // string and leaves the item disabled at 90.
                            listItemViewHolder.iconView.setProgress(90, false);
                            listItemViewHolder.titleView.setText(R.string.installed);
                            break;
                        case 102:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            listItemViewHolder.iconView.setProgress(90, false);
                            // Status 102 jumps to 90 without animation, then animates to 100, so
                            // only the last step is seen moving.
                            listItemViewHolder.iconView.setProgress(100, true);
                            break;
                        case 104:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            // Download progress is scaled into 0 to 90 and truncated. A progress
                            // of 0.5 gives (int)(0.5 * 0.9 * 100) = 45. If no map or entry exists
                            // for the download id, the ring keeps its previous value.
                            DownloadInfo downloadInfo = null;
                            if (this.downloadInfos != null) {
                                downloadInfo = downloadInfos.get(installInfo.getDownloadId());
                            }
                            if (downloadInfo != null) {
                                listItemViewHolder.iconView
                                        .setProgress((int) (downloadInfo.getProgress() * 0.9f * 100), false);
                            }
                            listItemViewHolder.titleView.setText(R.string.installing);
                            break;
                        case 105:
                            setItemEnabled(listItemViewHolder, true);
                            listItemViewHolder.iconView.setEnableProgress(false);
                            break;
                        case 106:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            listItemViewHolder.iconView.setProgress(90, false);
                            listItemViewHolder.titleView.setText(R.string.installing);
                            break;
                    }
                    break;
                case 2:
                    switch (installInfo.getInstallStatus()) {
                        case 101:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            listItemViewHolder.iconView.setProgress(90, false);
                            listItemViewHolder.titleView.setText(R.string.installed);
                            break;
                        case 102:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            listItemViewHolder.iconView.setProgress(90, false);
                            listItemViewHolder.iconView.setProgress(100, true);
                            break;
                        case 105:
                            setItemEnabled(listItemViewHolder, true);
                            listItemViewHolder.iconView.setEnableProgress(false);
                            break;
                    }
                    break;
                // Types 3, 4 and 5 share this case. Type 5 has its own table and breaks out before
                // reaching the shared one below.
                case 3:
                case 4:
                case 5:
                    if (installInfo.getInstallType() == 5) {
                        switch (installInfo.getInstallStatus()) {
                            // For type 5, status 100 keeps the item clickable with the ring at 0.
                            // This is the same state that shows the mark near the top of this
                            // method.
                            case 100:
                                setItemEnabled(listItemViewHolder, true);
                                listItemViewHolder.iconView.setEnableProgress(true);
                                listItemViewHolder.iconView.setProgress(0, false);
                                break;
                            case 101:
                                setItemEnabled(listItemViewHolder, false);
                                listItemViewHolder.iconView.setEnableProgress(true);
                                listItemViewHolder.iconView.setProgress(0, false);
                                break;
                            case 102:
                                setItemEnabled(listItemViewHolder, false);
                                listItemViewHolder.iconView.setProgress(100, true);
                                listItemViewHolder.iconView.setEnableProgress(true);
                                break;
                            case 105:
                                setItemEnabled(listItemViewHolder, true);
                                listItemViewHolder.iconView.setEnableProgress(false);
                                break;
                        }
                        break;
                    }
                    // For types 3 and 4, statuses 100 and 101 both disable the item with the ring
                    // at 0.
                    switch (installInfo.getInstallStatus()) {
                        case 100:
                        case 101:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            listItemViewHolder.iconView.setProgress(0, false);
                            break;
                        case 102:
                            setItemEnabled(listItemViewHolder, false);
                            listItemViewHolder.iconView.setProgress(100, true);
                            listItemViewHolder.iconView.setEnableProgress(true);
                            break;
                        case 105:
                            setItemEnabled(listItemViewHolder, true);
                            listItemViewHolder.iconView.setEnableProgress(false);
                            break;
                    }
            }
        } else {
            // Items without an install record are always clickable and show no progress ring.
            setItemEnabled(listItemViewHolder, true);
            listItemViewHolder.iconView.setEnableProgress(false);
        }

        // Only the visible branch resets alpha to 1, undoing a fade-in this holder may have run
        // for another item.
        if (data.isItemVisible()) {
            listItemViewHolder.itemView.setVisibility(View.VISIBLE);
            listItemViewHolder.itemView.setAlpha(1f);
        } else {
            listItemViewHolder.itemView.setVisibility(View.INVISIBLE);
        }
        // The pending delete, pending appear and platform-add flags are one-shot. Each is cleared
        // before its animation starts so a rebind cannot repeat it, and at most one of the three
        // runs per bind.
        if (data.isPendingDelete()) {
            data.setPendingDelete(false);
            setDataVisible(false);
            // Disable background and clear text view.
            listItemViewHolder.itemView.setBackgroundDrawable(null);
            listItemViewHolder.titleView.setText(null);
            // Removes the item on the next pre-draw rather than during the bind. Refreshes resume
            // 500ms later so the removal is not interrupted by a full rebind.
            listItemViewHolder.iconView.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            listItemViewHolder.iconView.getViewTreeObserver().removeOnPreDrawListener(this);
                            removePackageData(data);
                            listItemViewHolder.iconView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setDataVisible(true);
                                }
                            }, 500);
                            return true;
                        }
                    });
        } else if (data.isPendingAppear()) {
            data.setPendingAppear(false);
            setDataVisible(false);
            final View itemView = listItemViewHolder.itemView;
            // Fades the cell in over 1000ms and re-enables refreshes after the same delay, so a
            // pending download update lands once the fade has finished.
            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    data.setItemVisible(true);
                    itemView.setAlpha(0);
                    itemView.setVisibility(View.VISIBLE);
                    itemView.animate().alpha(1).setDuration(1000);
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDataVisible(true);
                        }
                    }, 1000);
                    return true;
                }
            });
        } else if (data.isPlatformAppPendingAdd()) {
            data.setPlatformAppPendingAdd(false);
            final ImageView iconImage = listItemViewHolder.iconView;
            iconImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    iconImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    setDataVisible(false);
                    // Pivots at the icon's centre so it grows outward. It then scales and fades in
                    // over 600ms with overshoot, and refreshes resume when it ends.
                    iconImage.setPivotX(iconImage.getWidth() / 2);
                    iconImage.setPivotY(iconImage.getHeight() / 2);
                    iconImage.setScaleX(0f);
                    iconImage.setScaleY(0f);
                    iconImage.setAlpha(0f);
                    iconImage.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
                            .setInterpolator(new OvershootInterpolator());
                    iconImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDataVisible(true);
                        }
                    }, 600);
                    return true;
                }
            });
        }
        // A transition request hides the icon and title until layout. The icon then scales up over
        // 400ms, and the title appears when the scale ends.
        if (data.appTransitionData != null) {
            data.appTransitionData = null;
            final ImageView iconImage = listItemViewHolder.iconView;
            final TextView titleText = listItemViewHolder.titleView;
            titleText.setVisibility(View.INVISIBLE);
            iconImage.setVisibility(View.INVISIBLE);
            ViewUtils.runAfterLayout(iconImage, new Runnable() {
                @Override
                public void run() {
                    setDataVisible(false);
                    iconImage.setScaleY(0f);
                    iconImage.setScaleX(0f);
                    iconImage.setPivotY(iconImage.getHeight() / 2);
                    iconImage.setPivotX(iconImage.getWidth() / 2);
                    iconImage.setVisibility(View.VISIBLE);
                    iconImage.animate().scaleX(1f).scaleY(1f).setInterpolator(new AnimationInterpolator())
                            .setDuration(400);
                    iconImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setVisibility(View.VISIBLE);
                            setDataVisible(true);
                        }
                    }, 400);
                }
            });
        } else if (data.clingView != null && TourManager.getInstance().getState() == 2) {
            listItemViewHolder.itemView.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            listItemViewHolder.itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                            boolean shouldShow = ConfigPreferences.getInstance()
                                    .getBooleanWithDefault("show_tips_click_app");
                            if (shouldShow) {
                                if (data.clingView != null && !data.clingView.hasShot()) {
                                    data.clingView.showAtView(listItemViewHolder.itemView);
                                }
                                ConfigPreferences.getInstance()
                                        .putBoolean2("show_tips_click_app", false);
                            }
                            Object[] logInfo = {
                                    data.getPackageName(), data.clingView
                            };
                            return true;
                        }
                    });
        }

        // With tips on, a first-show item pops its icon in with the rebound interpolator while the
        // title fades in over 300ms. The scale animation's end callback re-enables refreshes.
        if (data.isFirstShow && tipsEnabled) {
            data.isFirstShow = false;
            ViewUtils.runAfterLayout(listItemViewHolder.itemView, new Runnable() {
                @Override
                public void run() {
                    setDataVisible(false);
                    listItemViewHolder.titleView.setAlpha(0f);
                    listItemViewHolder.iconView.setPivotX(listItemViewHolder.iconView.getWidth() / 2);
                    listItemViewHolder.iconView.setPivotY(listItemViewHolder.iconView.getHeight() / 2);
                    listItemViewHolder.iconView.setScaleX(0f);
                    listItemViewHolder.iconView.setScaleY(0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    Animator animator = ViewAnimatorHelper.animateScale(listItemViewHolder.iconView,
                            reboundInterpolator, new Runnable() {
                                @Override
                                public void run() {
                                    setDataVisible(true);
                                }
                            }, 0, 1.0f);
                    Animator animator2 = ViewAnimatorHelper.animateAlpha(listItemViewHolder.titleView, 300,
                            textInterpolator, null, 0f, 1.0f);
                    animatorSet.playTogether(animator, animator2);
                    animatorSet.start();
                }
            });
        }
        // Fallback sizes taken from the bound view when they were never computed. If the cell has
        // not been laid out yet, both can still be 0.
        if (itemHeight == 0) {
            itemHeight = listItemViewHolder.itemView.getHeight();
        }
        if (itemWidth == 0) {
            itemWidth = listItemViewHolder.itemView.getWidth();
        }
    }

    /**
     * Every type inflates the same item layout. Type 3 wraps it in a FrameLayout with no click
     * listener, so bindNativeAd can later swap the wrapper's single child for the ad's own view.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        View view = inflater.inflate(R.layout.app_list_item, container, false);
        if (viewType == 3) {
            FrameLayout frameLayout = new FrameLayout(getContext2());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            frameLayout.addView(view, new RecyclerView.LayoutParams(view.getLayoutParams()));

            return new ListItemViewHolder(frameLayout, this, null);
        } else {
            return new ListItemViewHolder(view, this, clickListener);
        }
    }

    public final void setGiftBoxPlacement(PlacementLoader giftBoxPlacement) {
        this.giftBoxPlacement = giftBoxPlacement;
    }

    public final void setCardPlacement(PlacementLoader cardPlacement) {
        this.cardPlacement = cardPlacement;
    }

    public final void setTipsEnabled(boolean enable) {
        tipsEnabled = enable;
    }

    public final void setPrimaryEnabled(boolean enable) {
        primaryEnabled = enable;
    }

    /**
     * Always stores the map as pending. It is applied at once only when no animation is running,
     * and then triggers a refresh only if the map is non-empty.
     */
    public final void setDownloadInfos(Map<Long, DownloadInfo> downloadInfos) {
        pendingDownloadInfos = downloadInfos;
        if (dataVisible) {
            this.downloadInfos = pendingDownloadInfos;
            if (this.downloadInfos != null && this.downloadInfos.size() > 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the first browser card found by scanning positions in order, or null if none exists.
     */
    public final PackageData findBrowserData() {
        PackageData data;
        for (int i = 0; i < getItemCount(); i++) {
            data = getPackageData(i);
            if (data != null && data.getPackageInfo() instanceof EmptyPackageInfo.BrowserPackageInfo) {
                return data;
            }
        }
        return null;
    }

    /**
     * Turning visibility on applies any deferred download map, rebinds every item, and clears the
     * pending map. Turning it off only sets the gate.
     */
    public final void setDataVisible(boolean dataVisible) {
        this.dataVisible = dataVisible;
        if (dataVisible) {
            if (pendingDownloadInfos != null) {
                this.downloadInfos = pendingDownloadInfos;
            }
            notifyDataSetChanged();
            pendingDownloadInfos = null;
        }
    }

    public final void refreshIfVisible() {
        if (dataVisible) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for positions outside 0 to itemCount - 1 instead of throwing.
     */
    public final PackageData getPackageData(int position) {
        if (position >= 0 && position < super.getItemCount()) {
            return (PackageData) super.getItem(position);
        }
        return null;
    }

    public final boolean removePackageData(PackageData data) {
        return super.removeItem(data);
    }

    /**
     * Binds an ad into a type 3 wrapper, and does nothing for other view types. If the tag already
     * holds this same ad, it returns early, because rebuilding would replace the view and reset
     * its click registration. Any exception is caught and printed, which can leave the cell partly
     * bound.
     */
    private void bindNativeAd(final ListItemViewHolder listItemViewHolder, NativeAd nativeAd) {
        try {
            if (listItemViewHolder.getItemViewType() == 3) {
                NativeAd tagObject = (NativeAd) listItemViewHolder.itemView.getTag();
                if (tagObject == nativeAd) {
                    // Ad is already bind.
                    return;
                }
                // The tag is set before the view is built, so the same ad is never rebuilt on a
                // later bind, even if this attempt fails.
                listItemViewHolder.itemView.setTag(nativeAd);
                View view = nativeAd.createView(
                        getContext2(),
                        LayoutInflater.from(getContext2()).inflate(
                                R.layout.app_list_item, null));
                // The ad may return a view that already has a parent, and addView would throw if
                // it were not detached first.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                ((ViewGroup) listItemViewHolder.itemView).removeAllViews();
                ((ViewGroup) listItemViewHolder.itemView).addView(
                        view, itemWidth, itemHeight);
                // The holder's child references point into the removed layout, so they are looked
                // up again in the new ad view. Binds after this one use the new views.
                listItemViewHolder.iconView = (ParallelIconView) listItemViewHolder.itemView
                        .findViewById(R.id.iconview_cell);
                listItemViewHolder.titleView = (MarqueeTextView) listItemViewHolder.itemView
                        .findViewById(R.id.textview_title);
                listItemViewHolder.imageView = (ImageView) listItemViewHolder.itemView
                        .findViewById(R.id.imageview_image);
                listItemViewHolder.summaryView = (TextView) listItemViewHolder.itemView
                        .findViewById(R.id.textview_summary);
                listItemViewHolder.container = (LinearLayout) listItemViewHolder.itemView
                        .findViewById(R.id.container_title);
                listItemViewHolder.badgeView = (TextView) listItemViewHolder.itemView
                        .findViewById(R.id.textview_badge);
                listItemViewHolder.badgeContainer = (ViewGroup) listItemViewHolder.itemView
                        .findViewById(R.id.container_badge);

                listItemViewHolder.iconView.setBackgroundResource(R.drawable.list_item_background);
                // Ads of the FbNativeAd type have their icon and title filled here. Any other ad
                // type fills the holder's icon and title views through its own bindView.
                if (nativeAd instanceof FbNativeAd) {
                    ImageLoader.ImageContainer container =
                            ViewUtils.loadImage(listItemViewHolder.iconView, nativeAd.getIcon().getUrl(),
                                    0, resources.getDimensionPixelSize(R.dimen.home_page_card_icon_size));
                    if (container != null) {
                        imageContainers.add(container);
                    }
                    listItemViewHolder.titleView.setText(nativeAd.getTitle());
                } else {
                    nativeAd.bindView(getContext2(),
                            new NativeAd.ViewHolder()
                                    .setIconView(listItemViewHolder.iconView)
                                    .setTitleView(listItemViewHolder.titleView));
                }
                listItemViewHolder.imageView.setVisibility(View.VISIBLE);
                // Uses the card placement's badge image when a URL is set. Otherwise it shows the
                // built-in ad banner.
                if (cardPlacement != null && !TextUtils.isEmpty(cardPlacement.getBadgeUrl())) {
                    ImageLoader.ImageContainer container =
                            ViewUtils.loadImage(listItemViewHolder.imageView, cardPlacement.getBadgeUrl(),
                                    R.drawable.ad_banner, resources
                                            .getDimensionPixelSize(R.dimen.home_page_card_banner_width));
                    if (container != null) {
                        imageContainers.add(container);
                    }
                } else {
                    listItemViewHolder.imageView
                            .setImageDrawable(resources.getDrawable(R.drawable.ad_banner));
                }
                // The badge weight must be set here because this layout is freshly inflated and
                // does not go through the weight check at the top of onBindViewHolder.
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) listItemViewHolder.badgeContainer.getLayoutParams();
                layoutParams.weight = itemWeight;
                listItemViewHolder.badgeContainer.setLayoutParams(layoutParams);

                nativeAd.registerClick(view);
                // The container is attached only for an FbNativeAd whose view is an
                // AdViewContainer, and only when rollPercent accepts 100 minus the placement
                // percentage. A percentage of 30 passes 70.
                if (nativeAd instanceof FbNativeAd && view instanceof FbNativeAd.AdViewContainer
                        && RandomUtils.rollPercent((int) (100 - cardPlacement.getPercentage()))) {
                    FbNativeAd fbNativeAd = (FbNativeAd) nativeAd;
                    fbNativeAd.attachAdViewContainer((FbNativeAd.AdViewContainer) view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dot glyph in the primary color when isInstalledNotOpened returns false for the
     * package, and clears the text otherwise. The drawables, background and badge click handler
     * are cleared on every call, because the holder may carry them from another item.
     */
    private void bindBadge(final ListItemViewHolder listItemViewHolder, TextView badgeView, PackageInfo packageInfo) {
        badgeView.setVisibility(View.INVISIBLE);
        if (!OfferAppsStore.getInstance().isInstalledNotOpened(packageInfo.packageName)) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setCompoundDrawablePadding(0);
            badgeView.setText("●");
            badgeView.setTextColor(mContext.getResources().getColor(R.color.primary_color));
        } else {
            badgeView.setText(null);
        }
        badgeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        badgeView.setBackgroundDrawable(null);
        listItemViewHolder.badgeContainer.setOnClickListener(null);
        listItemViewHolder.badgeContainer.setClickable(false);
    }

    /**
     * Keeps the enabled, clickable and focusable states equal, so an item that is installing
     * ignores both taps and focus.
     */
    private static void setItemEnabled(ListItemViewHolder holder, boolean enable) {
        holder.itemView.setEnabled(enable);
        holder.itemView.setClickable(enable);
        holder.itemView.setFocusable(enable);
    }

    /**
     * Flips the cell in two 600ms halves. The first rotates it from 0 to 90 degrees so it is
     * edge-on, which is when halfRunnable swaps the content. The second turns it from -90 to 0
     * degrees. When tips are on, a transparent overlay window and a hardware layer are used during
     * the flip and removed once it ends.
     */
    private void flipAnimate(View itemView, final Runnable halfRunnable, final Runnable endRunnable) {
        final boolean useOverlay = tipsEnabled;
        if (useOverlay) {
            overlayView = createOverlayView(windowManager);
            itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Captures this call's overlay, because overlayView can be replaced by a later flip before
        // this one ends. Removal then targets the overlay this flip created.
        final View overlay = overlayView;
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator0 = ObjectAnimator.ofFloat(itemView, View.ROTATION_Y, 0f, 90f)
                .setDuration(600);
        animator0.setInterpolator(new AccelerateInterpolator());
        animator0.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (halfRunnable != null) {
                    halfRunnable.run();
                }
            }
        });
        animator0.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (useOverlay && overlay != null) {
                    // Each frame invalidates a 100 by 100 region of the overlay, as long as
                    // overlay creation succeeded.
                    overlay.invalidate(0, 0, 100, 100);
                }
            }
        });

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(itemView, View.ROTATION_Y, -90f, 0f)
                .setDuration(600);
        animator1.setInterpolator(new DecelerateInterpolator());
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (useOverlay && overlay != null) {
                    overlay.invalidate(0, 0, 100, 100);
                }
            }
        });
        animatorSet.playSequentially(animator0, animator1);
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null) {
                    endRunnable.run();
                }
                // The hardware layer is reset and the overlay window removed only if one was added
                // and is still attached. Removal errors are ignored.
                if (useOverlay) {
                    itemView.setLayerType(View.LAYER_TYPE_NONE, null);
                    if (overlay != null && overlay.getWindowToken() != null) {
                        try {
                            windowManager.removeViewImmediate(overlay);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Adds a full-screen, fully transparent window that takes neither focus nor touches. It
     * returns null if the window manager refuses to add it, and flipAnimate checks for that.
     */
    private View createOverlayView(WindowManager manager) {
        View view = new TextView(mContext);
        view.setBackgroundColor(Color.TRANSPARENT);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_TOAST,
                0);
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wlp.alpha = 0;
        try {
            manager.addView(view, wlp);
        } catch (Throwable throwable) {
            view = null;
        }
        return view;
    }

    public final void setSourceAction(String sourceAction) {
        this.sourceAction = sourceAction;
    }

    /**
     * Picks one of five backgrounds from position % 9, so the pattern repeats every nine cells.
     * Position 10 gives 1, which uses bg_5. A negative position leaves a negative remainder,
     * reaches default, and returns 0.
     */
    public static int getBackgroundForPosition(int position) {
        int resId = 0;
        switch (position % 9) {
            case 0:
            case 6:
                resId = R.drawable.home_page_item_bg_0;
                break;
            case 3:
            case 7:
                resId = R.drawable.home_page_item_bg_3;
                break;
            case 4:
                resId = R.drawable.home_page_item_bg_4;
                break;
            case 1:
            case 5:
                resId = R.drawable.home_page_item_bg_5;
                break;
            case 2:
            case 8:
                resId = R.drawable.home_page_item_bg_2;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Removes only the most recent flip overlay, and only if it is still attached to a window.
     */
    public final void removeOverlay() {
        if (overlayView != null && overlayView.getWindowToken() != null && windowManager != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (Throwable ignored) {
            }
        }
    }
}
