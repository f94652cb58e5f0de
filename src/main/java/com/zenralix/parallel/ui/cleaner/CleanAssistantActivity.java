package com.zenralix.parallel.ui.cleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.MemoryMonitor;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.AdLoadCallback;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.SweepOvalView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Full-screen clean screen. It plays an entrance animation from the launcher icon bounds, loads
 * process data and runs a CleanTask on a worker thread. When both the clean and the optional ad
 * load are done, it opens CleanResultActivity and fades itself out.
 */
public class CleanAssistantActivity extends LBEActivity implements LoaderManager.LoaderCallbacks {

    Interpolator interpolator = new AnimationInterpolator();
    private Interpolator reboundInterpolator = ReboundInterpolator.create();
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private Rect sourceBounds;
    private String foregroundPackage;

    View contentView;
    ImageView iconView;
    SweepOvalView sweepView;
    ImageView resultIcon;
    TextView titleView;
    TextView subtitleView;
    Animator rotateAnimator;
    CleanTask cleanTask;
    /**
     * Written on the UI thread by posted runnables and read when the result is launched.
     * totalMemory is the memory in use when the clean starts, and it is the denominator of the
     * percentage.
     */
    volatile long cleanedPsMemory = 0;
    volatile long cleanedSystemMemory;
    volatile long totalMemory = 0;
    volatile boolean needPromptWhiteList = false;

    PlacementLoader placementLoader;
    private LoadRequest.Builder requestBuilder;

    private Handler handler;
    private Runnable timeoutRunnable;

    /**
     * The result is shown by whichever of the ad load and the clean finishes second. resultShown
     * is set only by the timeout path.
     */
    boolean adDone = false;
    boolean cleanDone = false;
    boolean resultShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The zero transitions here, in finish() and in start() keep the window from animating in
        // or out; the views animate themselves instead.
        overridePendingTransition(0, 0);

        setContentView(2130903117);

        String openMethod = getIntent().getStringExtra("EXTRA_OPEN_METHOD");
        foregroundPackage = getIntent().getStringExtra("EXTRA_FOREGROUND_PACKAGE");
        // A missing or unreadable source bounds is handled below as the no-origin case.
        try {
            sourceBounds = getIntent().getSourceBounds();
        } catch (Throwable e) {
            sourceBounds = null;
        }

        // When no open method is given, the open is reported as a shortcut open.
        if (TextUtils.isEmpty(openMethod)) {
            openMethod = "byShortcut";
        }
        FeatureManager.trackOneTapCleanPage(openMethod);

        contentView = findViewById(R.id.content_view);
        iconView = (ImageView) findViewById(R.id.icon_view);
        sweepView = (SweepOvalView) findViewById(R.id.sweep_view);
        resultIcon = (ImageView) findViewById(R.id.result_icon);

        final View scanView = findViewById(R.id.scan_view);
        View scanContainer = findViewById(R.id.scan_container);

        titleView = (TextView) findViewById(R.id.app_title);
        subtitleView = (TextView) findViewById(R.id.app_subtitle);

        // scanView's bounds are only valid after layout, so the entrance animation is built there.
        ViewUtils.runAfterLayout(scanView, new Runnable() {
            @Override
            public void run() {
                Rect proportionRect = new Rect();
                ViewUtils.getViewBounds(scanView, proportionRect);
                int color = getResources().getColor(2131689512);
                // Three keyframes: from 0 (transparent) to the color in the first half, then the
                // color is held for the rest of the 400 ms.
                ValueAnimator colorAnimator = ValueAnimator.ofObject(colorEvaluator, 0, color, color);
                colorAnimator.addUpdateListener(new CleanAssistantActivity$6(CleanAssistantActivity.this));
                colorAnimator.addListener(new CleanAssistantActivity$7(colorAnimator));
                colorAnimator.setDuration(400);
                colorAnimator.setInterpolator(interpolator);
                colorAnimator.start();

                float scaleX = 1.0f;
                float scaleY = 1.0f;
                int leftDelta = 0;
                int topDelta = 0;
                float alpha = 1.0f;
                // Without an origin, the view grows in place from 20% size and 20% opacity.
                if (sourceBounds == null) {
                    scaleX = 0.2f;
                    scaleY = 0.2f;
                    alpha = 0.2f;
                } else {
                    int width = sourceBounds.width();
                    int height = sourceBounds.height();
                    // A non-square source is cut to a square of its shorter side at the same
                    // top-left corner: 120x96 becomes 96x96.
                    if (width != height) {
                        int realWidth = Math.min(height, width);
                        sourceBounds.set(sourceBounds.left, sourceBounds.top,
                                sourceBounds.left + realWidth, sourceBounds.top + realWidth);
                    }
                    int sourceWidth = sourceBounds.width();
                    int sourceHeight = sourceBounds.height();
                    // The start scale maps the scan view onto the icon: a 96 px icon over a 480 px
                    // view gives 0.2.
                    scaleX = sourceWidth / (float) proportionRect.width();
                    scaleY = sourceHeight / (float) proportionRect.height();
                    // Offset from the scan view's left/top to the icon's, less half the icon size:
                    // left 40, view left 300 and width 96 give -308.
                    leftDelta = sourceBounds.left - proportionRect.left - sourceBounds.width() / 2;
                    topDelta = sourceBounds.top - proportionRect.top - sourceBounds.height() / 2;
                }

                scanView.setAlpha(alpha);
                scanView.setTranslationX(leftDelta);
                scanView.setTranslationY(topDelta);
                // A centre pivot keeps both the start scale and the scale back to 1 centred.
                scanView.setPivotY(scanView.getHeight() / 2);
                scanView.setPivotX(scanView.getWidth() / 2);
                scanView.setScaleX(scaleX);
                scanView.setScaleY(scaleY);
                // Returns every property to the laid-out state over 600 ms. The listener starts
                // the rotations when this ends.
                final ViewPropertyAnimator animator = scanView.animate()
                        .alpha(1)
                        .translationX(0)
                        .translationY(0)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(600)
                        .setInterpolator(reboundInterpolator);
                animator.setListener(new CleanAssistantActivity$9(CleanAssistantActivity.this, animator));
            }
        });

        getSupportLoaderManager().initLoader(0, null, this);

        // The ad is requested only when this preference is true. Otherwise adDone starts true and
        // the result shows as soon as the clean completes.
        boolean shouldShowAd = ConfigPreferences.getInstance().getBoolean("has_prompt_create_clean_shortcut", false);
        if (shouldShowAd) {
            placementLoader = new PlacementLoader(getApplicationContext(), 22);
            if (placementLoader.isEnabled()) {
                requestBuilder = new LoadRequest.Builder();
                requestBuilder.setAdListener(new CleanAssistantActivity$5(this));

                placementLoader.load(requestBuilder.build());
                // The timeout is the last entry of the loader's timeout list, or 6000 ms when the
                // list is null or empty.
                long timeout = 6000L;
                if(placementLoader.getLoadTimeouts() != null && placementLoader.getLoadTimeouts().size() > 0)
                {
                    timeout = placementLoader.getLoadTimeouts().get(placementLoader.getLoadTimeouts().size() - 1);
                }
                handler = new Handler();
                timeoutRunnable = new CleanAssistantActivity$4(this);
                // Runs CleanAssistantActivity$4, which shows the result if the clean is done and
                // the ad still is not.
                handler.postDelayed(timeoutRunnable,timeout);
            } else {
                adDone = true;
            }
        }else
        {
            adDone = true;
        }
    }

    /**
     * Back is ignored. The screen closes itself through the fade-out that calls finish().
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public final Loader<Pair<List<DAProcessInfo>, List<String>>> onCreateLoader(int id, Bundle bundle) {
        return new CleanDataLoader(this);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        Pair<List<DAProcessInfo>, List<String>> data = (Pair<List<DAProcessInfo>, List<String>>) obj;
        // Data that arrives after finishing has begun is dropped. Null data starts no CleanTask,
        // so cleanDone stays false.
        if (!isFinishing()) {
            if(data != null)
            {
                cleanTask = new CleanTask(data.first, data.second, foregroundPackage);
                cleanTask.setListener(new CleanAssistantActivity$10(this));
                cleanTask.start();
            }

        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() for the exit animation to be replaced.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            // Once the screen is stopped, the timeout never fires, and only the ad callback can
            // complete the ad step.
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops the worker thread from posting to this screen; the thread
        // itself keeps running.
        if (cleanTask != null) {
            cleanTask.setListener(null);
            cleanTask = null;
        }
        if (rotateAnimator != null) {
            // The icon rotation repeats forever, so it has to be cancelled here.
            rotateAnimator.cancel();
            rotateAnimator = null;
        }

        if (requestBuilder != null) {
            requestBuilder.setAdListener((AdLoadCallback) null);
        }
    }

    /**
     * Callbacks made on the CleanTask thread, in this order: start, per-package kills, memory
     * released, system start, per-package system kills, complete.
     */
    interface CleanProgressListener {

        void onStart();

        void onPsPackageKilled(String packageName);

        void onPsMemoryReleased(long releaseMemory, boolean needWhiteListPrompt);

        void onSystemStart();

        void onSystemPackageKilled(String packageName);

        void onComplete(long releaseMemory);
    }

    /**
     * Does the clean off the UI thread. It removes white-listed entries from the process list it
     * was given, in place.
     */
    final class CleanTask extends Thread {
        private List<DAProcessInfo> processes;
        private List<String>        appPackages;
        private CleanProgressListener listener;
        private String foregroundPackage;

        public CleanTask(List<DAProcessInfo> processes, List<String> appPackages, String foregroundPackage) {
            this.processes = processes;
            this.appPackages = appPackages;
            this.foregroundPackage = foregroundPackage;
        }

        public final void setListener(CleanProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            ProcessClient processClient = ProcessClient.getInstance(DAApp.getInstance());
            final int flag = DAApp.getInstance().getMdServerFlag();
            ActivityManager systemService = (ActivityManager) DAApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // Checked before every call because the UI thread may clear the listener at any point.
            if (listener != null) {
                listener.onStart();
            }
            long cleanedPsMemory = 0;
            Set<String> whiteList = ConfigPreferences.getInstance().getStringSetWithDefault("clean_parallel_space_white_list");
            List<String> whiteListArray = new ArrayList<String>();
            // Copied before the foreground package is added, so killPackages receives only the
            // stored list.
            whiteListArray.addAll(whiteList);
            Set<String> psAllPackageNames = new HashSet<String>(processes.size());
            for (DAProcessInfo info : processes) {
                psAllPackageNames.add(info.getPackageName());
            }
            psAllPackageNames.removeAll(whiteList);
            psAllPackageNames.removeAll(AppWhiteLists.gmsPackages);
            // True when any parallel-space package is in neither the user list nor the GMS list.
            // The foreground package still counts here because it is added afterwards.
            boolean needWhiteListPrompt = psAllPackageNames.size() > 0;
            if (!TextUtils.isEmpty(foregroundPackage)) {
                // From here on, the foreground package is treated as white-listed for the counting
                // and callbacks below.
                whiteList.add(foregroundPackage);
            }

            processClient.killPackages(flag, whiteListArray);

            if(whiteList != null && whiteList.size() > 0)
            {
                // drop the processes of white-listed packages
                Iterator<DAProcessInfo> iterator = processes.iterator();
                while(iterator.hasNext())
                {
                    if (whiteList.contains(iterator.next().getPackageName())) {
                        iterator.remove();
                    }
                }
            }
            if (processes != null && processes.size() > 0) {
                // One callback per package, but the memory sum covers every process: two processes
                // of one package give one name and both sizes.
                Set<String> names = new HashSet<String>(processes.size());
                for (DAProcessInfo info : processes) {
                    names.add(info.getPackageName());
                    // A shift by 10 multiplies by 1024, so 2048 becomes 2,097,152.
                    cleanedPsMemory += info.getMemUsed() << 10;
                }

                for (String packageName : names) {
                    if (listener != null) {
                        listener.onPsPackageKilled(packageName);
                    }
                    // Spaces out the callbacks by 30 ms each; ten packages take about 300 ms.
                    SystemClock.sleep(30);
                }

            }

            if (listener != null) {
                listener.onPsMemoryReleased(cleanedPsMemory, needWhiteListPrompt);
            }

            if (listener != null) {
                listener.onSystemStart();
            }

            long cleanedSystemMemory = 0;
            MemoryMonitor memoryMonitor = new MemoryMonitor(DAApp.getInstance());

            // The system part is measured as the rise in available memory across the kills. With
            // no packages it stays 0.
            if (appPackages != null && appPackages.size() > 0) {
                ActivityManager.MemoryInfo oldMemoryInfo = new ActivityManager.MemoryInfo();
                systemService.getMemoryInfo(oldMemoryInfo);
                for (String pkg : appPackages) {
                    if (listener != null) {
                        listener.onSystemPackageKilled(pkg);
                    }
                    memoryMonitor.killBackgroundProcess(pkg);
                    SystemClock.sleep(30);
                }
                ActivityManager.MemoryInfo newMemoryInfo = new ActivityManager.MemoryInfo();
                systemService.getMemoryInfo(newMemoryInfo);
                // availMem can drop if other apps allocate in the meantime. The freed amount then
                // stays 0 and is never negative.
                if (newMemoryInfo.availMem > oldMemoryInfo.availMem) {
                    cleanedSystemMemory = newMemoryInfo.availMem - oldMemoryInfo.availMem;
                }
            }

            if (listener != null) {
                listener.onComplete(cleanedSystemMemory);
            }
        }

    }

    public static void start(Activity activity, String openMethod, String foregroundPackage) {
        // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
        Intent intent = new Intent(activity, CleanAssistantActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_OPEN_METHOD", openMethod);
        intent.putExtra("EXTRA_FOREGROUND_PACKAGE", foregroundPackage);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
