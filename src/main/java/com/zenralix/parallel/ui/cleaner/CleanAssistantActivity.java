/*
 * Runs a one-tap memory clean screen. An entrance animation grows the scan view from the tapped
 * icon's bounds while a loader gathers the processes and packages to clean. A CleanTask thread
 * then stops them and reports each step to CleanProgressCallbacks, which posts the view and field
 * updates to the main thread. A native ad may load at the same time. The result screen opens once
 * the clean is finished and the ad has loaded, failed or timed out; cleanDone, adDone and
 * resultShown coordinate that. Opening the result fades the content out and then finishes the
 * activity.
 */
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
import android.animation.ObjectAnimator;
import android.text.format.Formatter;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.utility.MemoryCache;

public class CleanAssistantActivity extends LBEActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Shared by the background colour, icon scale and exit fade animations. It is package-private
     * so the static nested listeners can reach it through the activity.
     */
    Interpolator interpolator = new AnimationInterpolator();
    private Interpolator reboundInterpolator = ReboundInterpolator.create();
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * Screen bounds of the tapped launcher icon, taken from the launching intent. It is null when
     * the intent carries none, as with start(), and the entrance then falls back to a small
     * fade-in in place.
     */
    private Rect sourceBounds;
    /**
     * Package the caller reports as in the foreground. CleanTask adds it to the white list so it
     * is neither stopped nor counted.
     */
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
     * Set on the main thread by runnables posted from the worker's callbacks, and read by the ad
     * callback and the timeout runnable. It is in bytes, since CleanTask shifts each process's
     * usage left by 10.
     */
    volatile long cleanedPsMemory = 0;
    volatile long cleanedSystemMemory;
    /**
     * Used memory at clean start (total minus available), set in onStart's runnable. It is the
     * denominator of the result percentage.
     */
    volatile long totalMemory = 0;
    volatile boolean needPromptWhiteList = false;

    PlacementLoader placementLoader;
    private LoadRequest.Builder requestBuilder;

    private Handler handler;
    private Runnable timeoutRunnable;
    private long adTimeout;

    /**
     * Gating flags. The result opens when cleanDone is true and adDone is true, or when the
     * timeout finds the clean done first. resultShown stops the ad callback from opening it a
     * second time.
     */
    boolean adDone = false;
    boolean cleanDone = false;
    boolean resultShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Turns off the window transition so only the custom entrance animation is seen; finish()
        // does the same on exit.
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_clean_assistant);

        String openMethod = getIntent().getStringExtra("EXTRA_OPEN_METHOD");
        foregroundPackage = getIntent().getStringExtra("EXTRA_FOREGROUND_PACKAGE");
        // Any throwable from reading the bounds is treated like no bounds, which selects the 20%
        // fade-in fallback.
        try {
            sourceBounds = getIntent().getSourceBounds();
        } catch (Throwable e) {
            sourceBounds = null;
        }

        // A missing or empty open method is tracked as a shortcut launch.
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

        // Waits for layout because the scale ratio and centre offset below need scanView's real
        // on-screen bounds.
        ViewUtils.runAfterLayout(scanView, new Runnable() {
            @Override
            public void run() {
                Rect proportionRect = new Rect();
                ViewUtils.getViewBounds(scanView, proportionRect);
                int color = getResources().getColor(R.color.clean_status_bar);
                // With three values over 400 ms, the background goes from transparent to the
                // status colour in the first 200 ms and holds that colour for the rest.
                ValueAnimator colorAnimator = ValueAnimator.ofObject(colorEvaluator, 0, color, color);
                colorAnimator.addUpdateListener(new BackgroundColorUpdateListener(CleanAssistantActivity.this));
                colorAnimator.addListener(new SelfRemovingAnimatorListener(colorAnimator));
                colorAnimator.setDuration(400);
                colorAnimator.setInterpolator(interpolator);
                colorAnimator.start();

                float scaleX = 1.0f;
                float scaleY = 1.0f;
                int leftDelta = 0;
                int topDelta = 0;
                float alpha = 1.0f;
                // Without icon bounds the view starts at 20% size and 20% opacity at its own
                // position, with no translation.
                if (sourceBounds == null) {
                    scaleX = 0.2f;
                    scaleY = 0.2f;
                    alpha = 0.2f;
                } else {
                    int width = sourceBounds.width();
                    int height = sourceBounds.height();
                    // Non-square bounds are cut to a square of the shorter side, anchored
                    // top-left. A 96×120 icon becomes 96×96, so the icon's shape does not stretch
                    // the start scale.
                    if (width != height) {
                        int realWidth = Math.min(height, width);
                        sourceBounds.set(sourceBounds.left, sourceBounds.top,
                                sourceBounds.left + realWidth, sourceBounds.top + realWidth);
                    }
                    int sourceWidth = sourceBounds.width();
                    int sourceHeight = sourceBounds.height();
                    // Start scale is icon size over view size. A 96 px icon over a 480 px view
                    // gives 0.2, so the view starts exactly icon-sized.
                    scaleX = sourceWidth / (float) proportionRect.width();
                    scaleY = sourceHeight / (float) proportionRect.height();
                    // Offset from the scan view's centre to the icon's: icon left 40 and width 96,
                    // view left 300 and width 480 give 88 - 540 = -452.
                    leftDelta = sourceBounds.centerX() - proportionRect.centerX();
                    topDelta = sourceBounds.centerY() - proportionRect.centerY();
                }

                scanView.setAlpha(alpha);
                scanView.setTranslationX(leftDelta);
                scanView.setTranslationY(topDelta);
                // Pivot at the centre so the scale grows around the point the translation places
                // over the icon.
                scanView.setPivotY(scanView.getHeight() / 2);
                scanView.setPivotX(scanView.getWidth() / 2);
                scanView.setScaleX(scaleX);
                scanView.setScaleY(scaleY);
                // Animates every property back to its natural value with a rebound.
                // EntranceEndListener starts the scanning rotations when it ends.
                final ViewPropertyAnimator animator = scanView.animate()
                        .alpha(1)
                        .translationX(0)
                        .translationY(0)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(600)
                        .setInterpolator(reboundInterpolator);
                animator.setListener(new EntranceEndListener(CleanAssistantActivity.this, animator));
            }
        });

        // Loader id 0. Its result arrives in onLoadFinished, which starts the clean thread.
        getSupportLoaderManager().initLoader(0, null, this);

        // The ad is only tried once this preference is true. In every branch without a load,
        // adDone starts true, so clean completion opens the result straight away.
        boolean shouldShowAd = ConfigPreferences.getInstance().getBoolean("has_prompt_create_clean_shortcut", false);
        if (shouldShowAd) {
            placementLoader = new PlacementLoader(getApplicationContext(), 22);
            if (placementLoader.isEnabled()) {
                requestBuilder = new LoadRequest.Builder();
                requestBuilder.setAdListener(new CleanAdCallback(this));

                placementLoader.load(requestBuilder.build());
                // Defaults to 6000 ms. If the placement lists load timeouts, the last one is used:
                // with 3000 and 8000, the timeout is 8000 ms.
                long timeout = 6000L;
                if(placementLoader.getLoadTimeouts() != null && placementLoader.getLoadTimeouts().size() > 0)
                {
                    timeout = placementLoader.getLoadTimeouts().get(placementLoader.getLoadTimeouts().size() - 1);
                }
                handler = new Handler();
                // Kept so onRestart can post the timeout again with the full delay.
                adTimeout = timeout;
                timeoutRunnable = new AdTimeoutRunnable(this);
                // Runs AdTimeoutRunnable, which shows the result if the clean is done and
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
     * Back is ignored, so the screen stays until the result opens and the fade finishes it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public final Loader<Pair<List<DAProcessInfo>, List<String>>> onCreateLoader(int id, Bundle bundle) {
        // The loader's result is a pair: the parallel-space processes and the system package names
        // that CleanTask takes.
        return new CleanDataLoader(this);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        Pair<List<DAProcessInfo>, List<String>> data = (Pair<List<DAProcessInfo>, List<String>>) obj;
        // A finishing activity starts no clean. With null data no task starts either, and
        // cleanDone stays false.
        if (!isFinishing()) {
            if(data != null)
            {
                cleanTask = new CleanTask(data.first, data.second, foregroundPackage);
                cleanTask.setListener(new CleanProgressCallbacks(this));
                // The task runs on its own thread. Its listener only posts work to contentView, so
                // views are touched on the main thread.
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
        // No exit transition, since the content has already faded out before finish is called.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            // While the screen is stopped, the timeout does not fire; it is posted again on
            // restart.
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Posts only while the ad is still pending, and waits the whole adTimeout again rather
        // than the time left.
        if (handler != null && !adDone) {
            handler.postDelayed(timeoutRunnable, adTimeout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener makes any later progress calls from the still-running thread do
        // nothing. The thread itself is not stopped.
        if (cleanTask != null) {
            cleanTask.setListener(null);
            cleanTask = null;
        }
        // The icon rotation repeats forever, so it must be cancelled here.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }

        if (requestBuilder != null) {
            requestBuilder.setAdListener((AdLoadCallback) null);
        }
    }

    /**
     * CleanTask calls these on its worker thread in this order: onStart, onPsPackageKilled once
     * per package, onPsMemoryReleased, onSystemStart, onSystemPackageKilled once per package, then
     * onComplete.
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
     * Two-phase clean run off the main thread. First it handles parallel-space packages through
     * ProcessClient, then system packages through MemoryMonitor, reporting each step to the
     * listener.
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

        /**
         * Called from the main thread in onDestroy and onComplete while run() may be executing.
         * That is why each listener call in run() checks for null first.
         */
        public final void setListener(CleanProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            ProcessClient processClient = ProcessClient.getInstance(DAApp.getInstance());
            final int flag = DAApp.getInstance().getMdServerFlag();
            ActivityManager systemService = (ActivityManager) DAApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (listener != null) {
                listener.onStart();
            }
            long cleanedPsMemory = 0;
            Set<String> whiteList = ConfigPreferences.getInstance().getStringSetWithDefault("clean_parallel_space_white_list");
            List<String> whiteListArray = new ArrayList<String>();
            whiteListArray.addAll(whiteList);
            // needWhiteListPrompt is true when some running parallel-space package is in neither
            // the saved white list nor the GMS list. Running {a, b} with white list {a} leaves
            // {b}, giving true. It is computed before the foreground package is added.
            Set<String> psAllPackageNames = new HashSet<String>(processes.size());
            for (DAProcessInfo info : processes) {
                psAllPackageNames.add(info.getPackageName());
            }
            psAllPackageNames.removeAll(whiteList);
            psAllPackageNames.removeAll(AppWhiteLists.gmsPackages);
            boolean needWhiteListPrompt = psAllPackageNames.size() > 0;
            if (!TextUtils.isEmpty(foregroundPackage)) {
                // From here on, the foreground package is treated as white-listed: it is not
                // stopped, counted or reported below.
                whiteList.add(foregroundPackage);
                whiteListArray.add(foregroundPackage);
            }

            // A single call covers all parallel-space packages with the white list passed along.
            // The per-package loop further down only reports names and paces itself; it stops
            // nothing.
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
                Set<String> names = new HashSet<String>(processes.size());
                for (DAProcessInfo info : processes) {
                    names.add(info.getPackageName());
                    // Each process adds getMemUsed() << 10, that is times 1024: 2048 adds
                    // 2,097,152. A package with several processes is counted once per process.
                    cleanedPsMemory += info.getMemUsed() << 10;
                }

                // The set reports a package with several processes only once. The 30 ms sleep
                // paces the subtitle updates on screen.
                for (String packageName : names) {
                    if (listener != null) {
                        listener.onPsPackageKilled(packageName);
                    }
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

            if (appPackages != null && appPackages.size() > 0) {
                // System memory freed is measured as the rise in availMem across the loop. If
                // availMem stays level or falls, it stays 0 and is never negative.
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
                if (newMemoryInfo.availMem > oldMemoryInfo.availMem) {
                    cleanedSystemMemory = newMemoryInfo.availMem - oldMemoryInfo.availMem;
                }
            }

            if (listener != null) {
                // Passes only the system figure. The parallel-space figure was already sent
                // through onPsMemoryReleased.
                listener.onComplete(cleanedSystemMemory);
            }
        }

    }

    /**
     * Launches the clean screen with SINGLE_TOP and no window animation. No source bounds are set
     * here, so the entrance uses the small fade-in fallback.
     */
    public static void start(Activity activity, String openMethod, String foregroundPackage) {
        Intent intent = new Intent(activity, CleanAssistantActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_OPEN_METHOD", openMethod);
        intent.putExtra("EXTRA_FOREGROUND_PACKAGE", foregroundPackage);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Scales the result icon with the animated value, from full size to nothing or back.
     */
    static final class IconScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private ImageView view;

        IconScaleUpdateListener(ImageView view) {
            this.view = view;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            view.setScaleX(value);
            view.setScaleY(value);
        }
    }

    /**
     * One-shot end hook. It detaches itself and all update listeners from the animator, then runs
     * endAction if one was given (null is allowed).
     */
    static final class EndActionListener extends SimpleAnimatorListener {
        private ValueAnimator animator;
        private Runnable endAction;

        EndActionListener(ValueAnimator animator, Runnable runnable) {
            this.animator = animator;
            this.endAction = runnable;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            this.animator.removeListener(this);
            this.animator.removeAllUpdateListeners();
            if (this.endAction != null) {
                this.endAction.run();
            }
        }
    }

    /**
     * Ad timeout. If the clean is finished but the ad is not, it shows the result without the ad and
     * sets resultShown so a late ad callback does not show it a second time. If the clean is not
     * finished, it marks the ad step done, so the clean's completion shows the result without the ad.
     */
    static final class AdTimeoutRunnable implements Runnable {

        private CleanAssistantActivity activity;

        AdTimeoutRunnable(CleanAssistantActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity.cleanDone && !activity.adDone) {
                activity.resultShown = true;
                LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix" +
                        ".parallel.intl.ACTION_CLEAN_COMPLETED"));
                // Percent is (system + parallel-space bytes) over used memory times 100, with 5 as
                // the floor. 150 MB freed of 1500 MB used gives 10; 30 MB gives 2, which is shown
                // as 5.
                CleanResultActivity.launch(activity, Math.max((int) ((activity.cleanedSystemMemory + activity
                        .cleanedPsMemory) / (double) activity.totalMemory * 100), 5),activity.cleanedPsMemory,activity.cleanedSystemMemory,activity.needPromptWhiteList);
                // The 400 ms fade is followed by finish() in FinishOnFadeEndListener, after the
                // result activity has been launched.
                final ObjectAnimator animator = ObjectAnimator.ofFloat
                        (activity.contentView, View.ALPHA, 1,
                        0).setDuration(400);
                animator.setInterpolator(activity.interpolator);
                animator.addListener(new FinishOnFadeEndListener
                        (activity,
                                animator));
                animator.start();
            } else if (!activity.cleanDone) {
                activity.adDone = true;
                activity.resultShown = true;
            }
        }
    }

    static final class CleanAdCallback implements AdLoadCallback {

        private CleanAssistantActivity activity;

        CleanAdCallback(CleanAssistantActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoaded2(List<NativeAd> ads) {
            // Only a non-empty list counts as loaded. Null or empty leaves adDone false, and the
            // timeout then decides.
            if (ads != null && ads.size() > 0) {
                // Only the first ad is kept, in the process-wide MemoryCache under a fixed key,
                // together with the loader that produced it.
                MemoryCache.getInstance().put("clean_assistant_ad_key", ads.get(0));
                MemoryCache.getInstance().put("clean_assistant_placement_key", activity.placementLoader);
                StringBuilder builder = new StringBuilder();
                builder.append("request clean up ad successed . ad title : ").append(ads.get(0).getTitle
                        ());
                activity.adDone = true;
                if (activity.cleanDone && !activity.resultShown) {
                    showResult();
                }
            }
        }

        @Override
        public void onClick2(AdError2 error2) {
            activity.adDone = true;
            if (activity.cleanDone && !activity.resultShown) {
                showResult();
            }
        }

        /**
         * Same sequence as the timeout and clean-completion paths: completion broadcast, result
         * launch with the clamped percent, then a 400 ms fade that finishes the activity.
         */
        private void showResult() {
            LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix.parallel.intl.ACTION_CLEAN_COMPLETED"));
            CleanResultActivity.launch(activity, Math.max((int) ((activity.cleanedPsMemory + activity
                    .cleanedSystemMemory) / (double) activity.totalMemory * 100), 5), activity.cleanedPsMemory, activity
                    .cleanedSystemMemory, activity.needPromptWhiteList);
            final ObjectAnimator animator = ObjectAnimator.ofFloat(activity.contentView, View.ALPHA, 1, 0)
                    .setDuration(400);
            animator.setInterpolator(activity.interpolator);
            animator.addListener(new FinishOnFadeEndListener(activity,animator));
            animator.start();
        }
    }

    /**
     * Paints the screen's background with the animated colour of the entrance.
     */
    static final class BackgroundColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private CleanAssistantActivity activity;

        BackgroundColorUpdateListener(CleanAssistantActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            activity.contentView.setBackgroundColor((Integer) animation.getAnimatedValue());
        }
    }

    /**
     * Finishes the activity when the exit fade ends, detaching itself from the animator first.
     */
    static final class FinishOnFadeEndListener extends SimpleAnimatorListener {
        private CleanAssistantActivity activity;
        private ObjectAnimator animator;

        FinishOnFadeEndListener(CleanAssistantActivity activity, ObjectAnimator animator) {
            this.activity = activity;
            this.animator = animator;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            animator.removeListener(this);
            activity.finish();
        }
    }

    /**
     * Runs when the entrance ends. It starts the sweep rotation and a 10-second linear icon spin
     * from 360 to 0 that restarts forever. The spin is kept in rotateAnimator so onDestroy can
     * cancel it.
     */
    static final class EntranceEndListener extends SimpleAnimatorListener {
        private CleanAssistantActivity activity;
        private ViewPropertyAnimator animator;

        EntranceEndListener(CleanAssistantActivity activity, ViewPropertyAnimator animator) {
            this.activity = activity;
            this.animator = animator;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // A view's ViewPropertyAnimator is reused, so the listener is cleared to stop it
            // firing on later scanView animations.
            animator.setListener(null);
            activity.sweepView.startRotation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(activity.iconView, View.ROTATION, 360, 0);
            animator.setRepeatCount(Animation.INFINITE);
            animator.setRepeatMode(Animation.RESTART);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(10000);
            activity.rotateAnimator = animator;
            activity.rotateAnimator.start();
        }
    }

    /**
     * Each callback arrives on the CleanTask thread. It posts a runnable to contentView unless the
     * activity is finishing, so every view change and field write happens on the main thread.
     */
    static final class CleanProgressCallbacks implements CleanAssistantActivity.CleanProgressListener {
        final CleanAssistantActivity activity;

        CleanProgressCallbacks(CleanAssistantActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onStart() {
            final CleanProgressCallbacks owner = this;
            if (!activity.isFinishing())
            {
                this.activity.contentView.post(new Runnable() {

                    @Override
                    public final void run() {
                        MemoryMonitor memoryMonitor = new MemoryMonitor(DAApp.getInstance());
                        // Captures used memory (total minus available) at the start, before
                        // anything is stopped, as the percentage base.
                        owner.activity.totalMemory = memoryMonitor.getTotalMemory() - memoryMonitor.getAvailMemory();
                        owner.activity.resultIcon.setImageResource(R.drawable.ic_clean_scanning);
                        owner.activity.titleView.setText(R.string.clean_assistant_cleaning);
                        owner.activity.subtitleView.setText(null);
                    }
                });
            }

        }

        @Override
        public final void onPsPackageKilled(String packageName) {
            final CleanProgressCallbacks owner = this;
            final String pkg = packageName;
            if (!activity.isFinishing()){
                activity.contentView.post(new Runnable() {

                    @Override
                    public final void run() {
                        CharSequence appName = ViewUtils.getAppLabel(ViewUtils.getPackageInfo(owner.activity, pkg));
                        owner.activity.subtitleView.setText(appName);
                    }
                });
            }
        }

        @Override
        public final void onPsMemoryReleased(long releaseMemory, boolean needWhiteListPrompt) {
            final CleanProgressCallbacks owner = this;
            final long release = releaseMemory;
            final boolean b = needWhiteListPrompt;
            if (!activity.isFinishing()){
                activity.contentView.post(new Runnable() {

                    @Override
                    public final void run() {
                        // Stores the parallel-space total and the prompt flag that the result
                        // launch passes to CleanResultActivity.
                        owner.activity.cleanedPsMemory = release;
                        owner.activity.needPromptWhiteList = b;
                        String desc = Formatter.formatFileSize(DAApp.getInstance(), release);
                    }
                });
            }

        }

        @Override
        public final void onSystemStart() {
            final CleanProgressCallbacks owner = this;
            if (!activity.isFinishing()){
                activity.contentView.post(new SystemStartRunnable(owner));
            }

        }

        @Override
        public final void onSystemPackageKilled(String packageName) {
            final CleanProgressCallbacks owner = this;
            final String pkg = packageName;
            if (!activity.isFinishing()){
                activity.contentView.post(new Runnable() {

                    @Override
                    public final void run() {
                        CharSequence appName = ViewUtils.getAppLabel(ViewUtils.getPackageInfo(owner.activity, pkg));
                        owner.activity.subtitleView.setText(appName);
                    }
                });
            }
        }

        @Override
        public final void onComplete(long releaseMemory) {
            final CleanProgressCallbacks owner = this;
            final long release = releaseMemory;
            if (!activity.isFinishing()){
                activity.contentView.post(new Runnable() {

                    @Override
                    public final void run() {
                        // onComplete is the last progress call, so the task is detached here.
                        if (owner.activity.cleanTask != null) {
                            owner.activity.cleanTask.setListener(null);
                        }
                        owner.activity.cleanedSystemMemory = release;
                        owner.activity.cleanDone = true;
                        // If the ad is still pending, the result is opened later by
                        // CleanAdCallback or AdTimeoutRunnable instead.
                        if (owner.activity.adDone)
                        {
                            LocalBroadcastClient.getInstance().sendBroadcast(new Intent("com.zenralix" +
                                    ".parallel.intl.ACTION_CLEAN_COMPLETED"));
                            CleanResultActivity.launch(owner.activity, Math.max((int) ((owner.activity.cleanedSystemMemory + owner.activity
                                    .cleanedPsMemory) / (double) owner.activity.totalMemory * 100), 5), owner
                                    .activity.cleanedPsMemory, owner.activity.cleanedSystemMemory, owner
                                    .activity.needPromptWhiteList);
                            final ObjectAnimator animator = ObjectAnimator.ofFloat(owner.activity.contentView, View.ALPHA, 1, 0)
                                    .setDuration(400);
                            animator.setInterpolator(owner.activity.interpolator);
                            animator.addListener(new FinishOnFadeEndListener(owner.activity,animator));
                            animator.start();
                        }
                    }
                });
            }

        }

        /**
         * Marks the switch to the system phase. The result icon shrinks to nothing in 150 ms,
         * swaps to the done image, then grows back in 150 ms. Title and subtitle change at once,
         * without waiting for the icon.
         */
        final class SystemStartRunnable implements Runnable {
            final CleanProgressCallbacks outer;

            SystemStartRunnable(CleanProgressCallbacks o) {
                outer = o;
            }

            @Override
            public final void run() {
                ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
                animator.setDuration(150);
                animator.setInterpolator(outer.activity.interpolator);
                animator.addUpdateListener(new IconScaleUpdateListener(outer.activity.resultIcon));
                animator.addListener(new EndActionListener(animator, new Runnable() {
                        private SystemStartRunnable owner = SystemStartRunnable.this;

                        @Override
                        public final void run() {
                            owner.outer.activity.resultIcon.setImageResource(R.drawable.ic_clean_done);
                            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                            animator.setDuration(150);
                            animator.setInterpolator(owner.outer.activity.interpolator);
                            animator.addUpdateListener(new IconScaleUpdateListener(owner.outer.activity.resultIcon));
                            animator.addListener(new EndActionListener(animator, null));
                            animator.start();
                        }
                    }));
                animator.start();
                this.outer.activity.titleView.setText(R.string.clean_assistant_done);
                this.outer.activity.subtitleView.setText(null);
            }
        }
    }
}
