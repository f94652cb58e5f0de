/*
 * A full-screen overlay that the swipe gesture reveals as a growing circle from a bottom corner.
 * As the SwipeListener, onStartSwipe shows the window and picks either a splash view or the app
 * grid as the panel, and onSwiping tracks the radius. The abort and complete callbacks hand that
 * radius to a one-shot pre-draw listener that finishes the animation. The abort path ends in hide;
 * the complete path ends in launchHomeActivity. The package-private fields are the state those
 * listener and callback classes read.
 */
package com.zenralix.parallel.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.AppListAdapter;
import com.zenralix.parallel.R;
import com.zenralix.parallel.RevealInfo;
import com.zenralix.parallel.ads.placement.InterstitialPlacement2;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.ui.HomeActivity;
import com.zenralix.parallel.ui.tour.GestureGuideActivity;
import com.zenralix.parallel.ui.tour.SplashActivity;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.BaseFloatWindow;
import com.zenralix.parallel.widgets.GridItemSpaceDecroation;
import com.zenralix.parallel.widgets.circularreveal.widget.RevealFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PanelFloatWindow extends BaseFloatWindow implements SwipeDetectZone.SwipeListener {
    private static PanelFloatWindow instance = null;
    FrameLayout contentView;
    View layoutLoading;
    /**
     * Screen size in pixels, captured in onCreateLayoutParams. The reveal centre is (panelWidth or
     * 0, panelHeight), that is, the bottom-right or bottom-left corner.
     */
    int panelWidth;
    int panelHeight;
    /**
     * Set by each swipe callback; it picks which bottom corner the circle grows from.
     */
    boolean fromRight;
    /**
     * The latest swipe radius, which is where the abort and complete animations start.
     */
    float currentRadius;
    /**
     * The view actually being revealed: the splash view when the placement reports a cache,
     * otherwise contentView.
     */
    FrameLayout mPanelView;
    /**
     * Non-null only while a splash view is in use. launchHomeActivity and the completion callback
     * branch on it, and hide clears it.
     */
    FrameLayout mSplashView;
    private RecyclerView rcvApps;
    private AppListAdapter installedAppsAdapter;
    private InterstitialPlacement2 mSplashPlacement = null;
    private RevealFrameLayout mainView;
    /**
     * Field initializers run after super(context), so getContext() is called once the base
     * constructor has returned. Results are delivered on the main looper.
     */
    ResultReceiver activityStartedReceiver = new ActivityStartedResultReceiver(this, new Handler(getContext().getMainLooper()));

    public PanelFloatWindow(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        mainView = (RevealFrameLayout) inflater.inflate(R.layout.view_gesture_panel, null, false);
        contentView = (FrameLayout) mainView.findViewById(R.id.panel_content);
        // Kept invisible until onStartSwipe makes the chosen panel visible.
        contentView.setVisibility(View.INVISIBLE);
        layoutLoading = mainView.findViewById(R.id.panel_loading);
        rcvApps = (RecyclerView) mainView.findViewById(R.id.rcv_apps);
        Drawable dividerDrawable = getContext().getResources().getDrawable(R.drawable.material_divider_apps_grid);
        GridItemSpaceDecroation decroation = new GridItemSpaceDecroation(dividerDrawable);
        rcvApps.addItemDecoration(decroation);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        rcvApps.setLayoutManager(layoutManager);
        rcvApps.setHasFixedSize(true);
        int width = ViewUtils.getAvailableWidth(getContext());
        installedAppsAdapter = new AppListAdapter(getContext(), width);
        // The grid starts with a single blank placeholder item.
        List<PackageData> items = new ArrayList<PackageData>(1);
        items.add(new PackageData(EmptyPackageInfo.BlankPackageInfo.instance));
        installedAppsAdapter.setItems(items);
        rcvApps.setAdapter(installedAppsAdapter);

        mSplashPlacement = new InterstitialPlacement2(getContext().getApplicationContext());
        return mainView;
    }

    @Override
    public WindowManager.LayoutParams onCreateLayoutParams() {
        // TYPE_SYSTEM_ALERT places the window above other apps, and the full-screen size lets the
        // reveal cover the display.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        wmParams.x = 0;
        wmParams.y = 0;
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= 19)
            wmParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The display size is cached here, as a side effect of building the layout params, for the
        // reveal centre and end radius.
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        panelWidth = displayMetrics.widthPixels;
        panelHeight = displayMetrics.heightPixels;
        return wmParams;
    }


    /**
     * Euclidean length; for example, hypo(3, 4) = 5. Used as the radius that covers the whole
     * panel from a corner.
     */
    static float hypo(float a, float b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    @Override
    public void onStartSwipe(boolean fromRight) {
        // Views are swapped only on a swipe that first shows the window; a swipe while it is
        // already showing reuses the current mPanelView.
        if (!isShowing()) {
            show();

            // hide() drops the placement, so it is recreated here for a new showing.
            if (mSplashPlacement == null) {
                mSplashPlacement = new InterstitialPlacement2(getContext().getApplicationContext());
            }
            if (mSplashPlacement.isCacheAvailable()) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mSplashView = (FrameLayout) inflater.inflate(R.layout.view_splash_interstitial_onlyres, null);
                mSplashView.findViewById(R.id.splash_image).setBackgroundResource(R.drawable.lockerspace_card_splash);
                mPanelView = mSplashView;
            } else {
                mPanelView = contentView;
            }
            // Only the chosen panel stays attached, so the reveal clips exactly one child.
            mainView.removeAllViews();
            mainView.addView(mPanelView);
        }
        try {
            this.fromRight = fromRight;
            mPanelView.setVisibility(View.VISIBLE);
            layoutLoading.setVisibility(View.INVISIBLE);
            mPanelView.setAlpha(1);
            // Example: a right swipe on a 1080x1920 screen centres the circle at (1080, 1920),
            // growing from 0 to about 2203.
            RevealInfo.RevealParams revealInfo = new RevealInfo.RevealParams(fromRight ? panelWidth : 0, panelHeight, 0, hypo(panelHeight, panelWidth), new WeakReference<View>(mPanelView));
            mainView.attachRevealInfo(revealInfo);
            mainView.onRevealAnimationStart();
            // The radius starts at 0, so nothing is visible until onSwiping grows it.
            mainView.setRevealRadius(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void show() {
        super.show();
        setEnableBackEvent(true);
        Analytics.logEvent("event_use_swipe_gesture");
    }

    @Override
    public void onSwiping(boolean fromRight, float radius) {
        try {
            // Swipe updates that arrive after the window has been hidden are ignored.
            if (!isShowing()) {
                return;
            }
            currentRadius = radius;
            mainView.setRevealRadius(radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationToAbort(boolean fromRight, float radius) {
        if (!isShowing()) {
            return;
        }
        try {
            this.fromRight = fromRight;
            currentRadius = radius;
            // Cancels the live reveal so that the pre-draw listener's animator can take over from
            // currentRadius.
            mainView.onRevealAnimationCancel();
            // The closing animation starts on the next pre-draw pass, and the listener removes
            // itself there.
            mPanelView.getViewTreeObserver().addOnPreDrawListener(new AbortRevealPreDrawListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationToComplete(boolean fromRight, float radius) {
        if (!isShowing()) {
            return;
        }
        try {
            this.fromRight = fromRight;
            currentRadius = radius;
            mainView.onRevealAnimationCancel();
            // Same hand-off as the abort path, but the listener grows the circle to full size and
            // then launches the activity.
            mPanelView.getViewTreeObserver().addOnPreDrawListener(new CompleteRevealPreDrawListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Clearing the splash view makes the next showing decide afresh between the splash view
        // and the app grid.
        if (mSplashView != null) {
            mSplashView.removeAllViews();
            mSplashView = null;
        }
        mSplashPlacement = null;
    }

    /**
     * First broadcasts finish_activity_after_granted when the gesture guide was shown or a guide
     * redirect is needed. Then it starts SplashActivity if a splash view was used, otherwise
     * HomeActivity. The start goes through a PendingIntent's IntentSender, with
     * activityStartedReceiver passed as start_callback. Any failure hides the overlay.
     */
    final void launchHomeActivity() {
        try {
            if (GestureGuideActivity.isGestureGuideShown()
                    || ViewUtils.needsGuideRedirect(getContext())) {
                LocalBroadcastClient.getInstance().sendBroadcast(new Intent("finish_activity_after_granted"));
            }
            Intent intent;
            if (mSplashView != null) {
                intent = new Intent(getContext(), SplashActivity.class);
            } else {
                intent = new Intent(getContext(), HomeActivity.class);
            }
            intent.putExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE", "gesture");
            // NEW_TASK is needed because the start comes from a non-activity context; NO_ANIMATION
            // suppresses the activity transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("start_callback", activityStartedReceiver);
            // FLAG_UPDATE_CURRENT makes a matching existing pending intent take this intent's
            // extras, so the current receiver and launch source are used.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            getContext().startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0);
        } catch (Exception e) {
            hide();
        }
    }

}
