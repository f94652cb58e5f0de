/*
 * Turns an AdItem from the app's own ad producer into a NativeAd of type APP with type id 2.
 * bindView fills the title, description and call-to-action text views and starts Volley image
 * loads for the icon and banner, keeping the requests so reset can cancel them. createView starts
 * a VisibilityChecker on the host view. It polls until the view counts as visible, then removes
 * the ad from AdLoadCache and fires onImpression; detaching the view stops the polling.
 * registerClick makes a tap open GooglePlayForwardActivity, remove the ad from the cache and fire
 * onClick2.
 */
package com.zenralix.parallel.ads.formats;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.AdProducer.AdItem;
import com.zenralix.parallel.ui.install.GooglePlayForwardActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ProducerNativeAd extends NativeAd {
    private AdItem adItem;
    private List<ImageContainer> imageRequests;
    /**
     * Non-null while an impression check is pending. createView starts a check only when this is
     * null. unregisterView, destroy and detaching from the window set it back to null, so the
     * checker stops rescheduling itself.
     */
    private VisibilityChecker impressionChecker;

    /**
     * An inner class, so it reads the outer ad's listeners and impressionChecker. It holds the
     * host weakly, so a pending post doesn't keep a discarded view alive.
     */
    final class VisibilityChecker implements Runnable {
        private int attempts;
        private WeakReference<View> viewRef;

        public VisibilityChecker(View host) {
            this.attempts = 0;
            this.viewRef = new WeakReference(host);
        }

        @Override
        public final void run() {
            // If the view has already been collected, the checker stops without rescheduling or
            // counting the attempt.
            View host = (View) this.viewRef.get();
            if (host != null) {
                // Once visible, the impression fires and the checker is not posted again; this
                // branch runs even if impressionChecker was cleared after the post.
                if (ProducerNativeAd.getViewabilityFlags(host) == 0) {
                    Object[] objArr = new Object[]{ProducerNativeAd.this.toString()};
                    AdLoadCache.getInstance().removeAd(ProducerNativeAd.this);
                    // The callbacks go to a copy of the listeners, so a callback that changes the
                    // set doesn't break the loop.
                    List<NativeAdListener> arrayList = new ArrayList<>();
                    arrayList.addAll(ProducerNativeAd.this.listeners);
                    for (NativeAdListener listener : arrayList) {
                        listener.onImpression(ProducerNativeAd.this);
                    }
                } else if (ProducerNativeAd.this.impressionChecker != null) {
                    // Back off: retry every second for the first attempts, then less often.
                    host.postDelayed(this, (long) (Math.max(1, this.attempts / 10) * 1000));
                }
                // Counted after the delay is worked out, so attempts 0 to 19 wait 1 s, 20 to 29
                // wait 2 s and 30 to 39 wait 3 s, adding a second every ten checks.
                this.attempts++;
            }
        }
    }

    public ProducerNativeAd(AdItem adItem) {
        this.imageRequests = new ArrayList();
        this.adItem = adItem;
    }

    @Override
    public final ImageInfo getIcon() {
        // The icon size is fixed at 200x200 whatever the AdItem's image is; bindView passes it to
        // Volley as the maximum decode size.
        return new ImageInfo(this.adItem.getIconUrl(), 200, 200);
    }

    @Override
    public final ImageInfo getBanner() {
        return new ImageInfo(this.adItem.getBanner(), this.adItem.getBannerWidth(), this.adItem.getBannerHeight());
    }

    @Override
    public final String getTitle() {
        return this.adItem.getTitle();
    }

    @Override
    public final String getDescription() {
        return this.adItem.getAppShortDesc();
    }

    @Override
    public final String getSocialContext() {
        // Shows the same short description as getDescription.
        return this.adItem.getAppShortDesc();
    }

    @Override
    public final String getCallToAction() {
        String ctaBtn = this.adItem.getCtaBtn();
        // A null or empty button text falls back to a string resource.
        if (TextUtils.isEmpty(ctaBtn)) {
            return DAApp.getInstance().getString(R.string.service_defult_ad_cta_btn_txt);
        }
        return ctaBtn;
    }

    @Override
    public final String getPrivacyUrl() {
        return null;
    }

    @Override
    public final String getAppId() {
        return this.adItem.getAppId();
    }

    @Override
    public final ImageInfo getLogo() {
        return null;
    }

    @Override
    public final Rating getRating() {
        // An empty rating gives null; "4.5" gives Rating(4.5), and a non-numeric string makes
        // parseDouble throw NumberFormatException.
        if (TextUtils.isEmpty(this.adItem.getRating())) {
            return null;
        }
        return new Rating(Double.parseDouble(this.adItem.getRating()));
    }

    @Override
    public final void registerClick(View container) {
        final ProducerNativeAd ad = this;
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Passes the title, icon URL and click URL on, plus installMode from extras, which
                // defaults to 1 when absent; AdManager.policy turns the ad into a record.
                GooglePlayForwardActivity.start(v.getContext(), ad.adItem.getTitle(), ad.getIcon().getUrl(), ad.adItem.getClickUrl(), -1, ad.getExtras().getInt("installMode", 1), AdManager.policy.toAdRecord(ad));
                // The ad leaves the cache before listeners hear of the click.
                AdLoadCache.getInstance().removeAd(ad);
                Iterator<NativeAdListener> it = ad.listeners.iterator();
                while (it.hasNext()) {
                    it.next().onClick2(ad);
                }
            }
        });
    }

    @Override
    public final void unregisterView() {
        // Only drops the reference. A check already posted still runs once: it fires if the view
        // is visible, otherwise it sees null and stops. The click listener set by registerClick
        // stays in place.
        this.impressionChecker = null;
    }

    @Override
    public final String getPackageName() {
        return this.adItem.getPkgName();
    }

    @Override
    public final boolean isExpired() {
        return this.adItem.isExpired();
    }

    @Override
    public final void destroy() {
        // NativeAd.destroy removes the ad from the cache and clears listeners; then the image
        // requests are cancelled and the impression check is dropped.
        super.destroy();
        reset();
        this.impressionChecker = null;
    }

    @Override
    public final void reset() {
        super.reset();
        // Cancelling the Volley loads for the icon and banner keeps their listeners from setting
        // images into views after the ad is reset.
        for (ImageContainer container : this.imageRequests) {
            container.cancelRequest();
        }
        this.imageRequests.clear();
    }

    @Override
    public final int getTypeId() {
        return 2;
    }

    @Override
    public final String getClickUrl() {
        return this.adItem.getClickUrl();
    }

    @Override
    public final long getResolveTimeout() {
        return this.adItem.getOfferResolveTimeout();
    }

    @Override
    public final View createView(Context context, final View hostView) {
        // Only a call made while no check is pending sets up polling, with the first check after 1
        // s; later calls just return hostView.
        if (this.impressionChecker == null) {
            this.impressionChecker = new VisibilityChecker(hostView);
            hostView.postDelayed(this.impressionChecker, 1000);
            final ProducerNativeAd producerNativeAd = this;
            hostView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public final void onViewAttachedToWindow(View view) {
                }

                @Override
                public final void onViewDetachedFromWindow(View view) {
                    // Cancels any posted check and unregisters itself, so reattaching the view
                    // won't restart polling until createView is called again.
                    hostView.removeCallbacks(producerNativeAd.impressionChecker);
                    producerNativeAd.impressionChecker = null;
                    hostView.removeOnAttachStateChangeListener(this);
                }
            });
        }
        return hostView;
    }

    @Override
    public final void bindView(Context context, ViewHolder viewHolder) {
        // Each slot is filled only when it is set and is the right widget type; other slots are
        // ignored without error.
        if (viewHolder.titleView != null && (viewHolder.titleView instanceof TextView)) {
            ((TextView) viewHolder.titleView).setText(this.adItem.getTitle());
        }
        if (viewHolder.descriptionView != null && (viewHolder.descriptionView instanceof TextView)) {
            ((TextView) viewHolder.descriptionView).setText(this.adItem.getAppShortDesc());
        }
        if (viewHolder.iconView != null && (viewHolder.iconView instanceof ImageView)) {
            viewHolder.iconView.setTag(getIcon().getUrl());
            // ImageLoader.get returns a container that is kept in imageRequests for reset to
            // cancel; the two 0 resource ids mean no default or error image is set.
            this.imageRequests.add(AdManager.ImageHelper.getImageLoader().get(getIcon().getUrl(), ImageLoader.getImageListener((ImageView) viewHolder.iconView, 0, 0), getIcon().getWidth(), getIcon().getHeight()));
        }
        if (viewHolder.mediaView != null && (viewHolder.mediaView instanceof ImageView)) {
            viewHolder.mediaView.setTag(getBanner().getUrl());
            // Banner loads are capped at the AdItem's banner width and height.
            this.imageRequests.add(AdManager.ImageHelper.getImageLoader().get(getBanner().getUrl(), ImageLoader.getImageListener((ImageView) viewHolder.mediaView, 0, 0), getBanner().getWidth(), getBanner().getHeight()));
        }
        if (viewHolder.callToActionView != null && (viewHolder.callToActionView instanceof TextView)) {
            ((TextView) viewHolder.callToActionView).setText(getCallToAction());
        }
    }

    @Override
    public final AdType getType() {
        return AdType.APP;
    }

    // Returns a bit mask of reasons why the view does not count as visible; 0 means it is visible.
    public static int getViewabilityFlags(View view) {
        // Flags: 1 screen off, 2 window not VISIBLE, 4 view not VISIBLE, 8 the view or an ancestor
        // not VISIBLE, 16 under 20 px on a side, 32 less than half on screen. A GONE view inside
        // visible parents scores 4 + 8 = 12, because the loop below starts at the view itself.
        int i = 0;
        if (!((PowerManager) view.getContext().getSystemService("power")).isScreenOn()) {
            i = 1;
        }
        if (view.getWindowVisibility() != 0) {
            i += 2;
        }
        if (view.getVisibility() != 0) {
            i += 4;
        }
        View view2 = view;
        // The loop climbs only while the parent is a View, so the topmost view is never checked.
        while (view2.getParent() != null && (view2.getParent() instanceof View)) {
            if (view2.getVisibility() != 0) {
                i += 8;
                break;
            }
            view2 = (View) view2.getParent();
        }
        if (view.getWidth() < 20 || view.getHeight() < 20) {
            i += 16;
        }
        int[] iArr = new int[2];
        view.getLocationOnScreen(iArr);
        Point point = new Point();
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService("window");
        // getRealSize, from API 17, includes the system bars; older versions read the display's
        // width and height.
        if (Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealSize(point);
        } else {
            point.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        }
        Rect rect = new Rect(0, 0, point.x, point.y);
        Rect rect2 = new Rect(iArr[0], iArr[1], iArr[0] + view.getWidth(), iArr[1] + view.getHeight());
        // intersect clips rect2 to the screen in place and returns false when the two don't
        // overlap.
        boolean intersect = rect2.intersect(rect);
        Pair2 pair2 = new Pair2<>(Boolean.valueOf(intersect), rect2);
        // Flag 32 is set when the on-screen part is narrower or shorter than half the view. For
        // example, a 400x300 view at y=-200 on a 1080x1920 screen clips to 400x100, and 100 < 150
        // sets it.
        if (!((Boolean) pair2.first).booleanValue() || ((Rect) pair2.second).width() < view.getWidth() / 2 || ((Rect) pair2.second).height() < view.getHeight() / 2) {
            i |= 32;
        }
        return i;
    }
}
