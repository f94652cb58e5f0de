/*
 * Shows the cleaning result as a card fragment that slides up over a background fading in from
 * transparent. launch() puts the result figures into the intent, and onCreate hands those extras
 * unchanged to the fragment as its arguments. The home and recents keys, the back key and taps on
 * the area around the card all lead to closeResult(), which lets the fragment fade out and finish
 * the activity. The fragment's result type decides which close event is tracked and whether back
 * is ignored. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.zenralix.parallel.ui.cleaner;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Interpolator;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.FeatureManager;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.ViewUtils;

public class CleanResultActivity extends LBEActivity implements OnClickListener {

    private CleanResultFragment resultFragment;
    View contentView;
    /**
     * Listens for the close-system-dialogs broadcast, whose "reason" extra tells a home key press
     * from a recent apps press; any other reason is ignored.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //get the gesture of pressing the system buildin home button
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    if (resultFragment != null) {
                        // Type 1 is the shortcut prompt and type 2 the white list prompt; an ad or
                        // an empty result logs nothing here but still closes.
                        switch (resultFragment.getResultType()) {
                        case 1:
                            FeatureManager.trackDebutClose("byHome");
                            break;
                        case 2:
                            FeatureManager.trackCloseWhiteList("byHome");
                            break;

                        default:
                            break;
                        }
                    }
                    closeResult();

                } else if ("recentapps".equals(reason)) {
                    // press the recent apps button
                    if (resultFragment != null) {
                        switch (resultFragment.getResultType()) {
                        case 1:
                            FeatureManager.trackDebutClose("byRecents");
                            break;
                        case 2:
                            FeatureManager.trackCloseWhiteList("byRecents");
                            break;

                        default:
                            break;
                        }
                    }
                    closeResult();
                }
            }
        }
    };

    /**
     * The extra keys must match the ones the fragment reads in onCreateView, since the bundle is
     * passed through unchanged as its arguments.
     */
    public static void launch(Activity activity, int percent, long cleanedPsMemory,
            long cleanedSystemMemory, boolean needPromptWhiteList) {
        final Intent intent = new Intent(activity, CleanResultActivity.class);
        // Single top keeps a second launch from stacking another copy when this one is already on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_IMPROVE_PERCENT", percent);
        intent.putExtra("EXTRA_CLEANED_PS_MEMORY", cleanedPsMemory);
        intent.putExtra("EXTRA_CLEANED_SYSTEM_MEMORY", cleanedSystemMemory);
        intent.putExtra("EXTRA_NEED_PROMPT_WHITE_LIST", needPromptWhiteList);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with the zero transitions in launch and finish, this leaves all visible motion
        // to the fragment slide and the colour fade.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_clean_result);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);

        contentView = findViewById(R.id.layout_result);
        contentView.setOnClickListener(this);

        // Only a fresh start builds the fragment and animates; after recreation the fragment
        // manager has already restored the old fragment.
        if (savedInstanceState == null) {
            final int statusBarHeight = ViewUtils.getStatusBarHeight(this);
            // Top padding equal to the status bar height keeps the card below the status bar.
            contentView.setPadding(0, statusBarHeight, 0, 0);
            resultFragment = CleanResultFragment.newInstance(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_up, 0);
            transaction.replace(R.id.layout_result, resultFragment, resultFragment.getClass().getName());
            transaction.commitAllowingStateLoss();
            // Running the transaction now attaches the fragment before the layout pass that starts
            // the colour fade.
            getSupportFragmentManager().executePendingTransactions();

            ViewUtils.runAfterLayout(contentView, new Runnable() {
                @Override public final void run() {
                    final int colorStart = 0;
                    final int colorEnd = getResources().getColor(R.color.result_bkg_color);;

                    final ValueAnimator colorAnimator = ValueAnimator
                            .ofObject(colorEvaluator, colorStart, colorEnd, colorEnd);
                    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override public final void onAnimationUpdate(ValueAnimator animation) {
                            contentView
                                    .setBackgroundColor((Integer) animation.getAnimatedValue());
                        }
                    });
                    colorAnimator.addListener(new SelfRemovingAnimatorListener(colorAnimator));
                    colorAnimator.setDuration(400);
                    colorAnimator.setInterpolator(interpolator);
                    colorAnimator.start();
                }
            });
        } else {
            // No need for animation
            contentView.setBackgroundColor(getResources().getColor(R.color.result_bkg_color));
            // Finds the restored fragment by the tag given in replace(), which is its class name.
            // Without this, resultFragment would stay null and back would close at once.
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(CleanResultFragment.class.getName());
            if (oldFragment != null && oldFragment instanceof CleanResultFragment) {
                resultFragment = (CleanResultFragment) oldFragment;
            }
        }
    }

    /**
     * Field initialisers run when the activity is constructed, before onCreate, so the layout
     * callback can use these fields even though they are declared later.
     */
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private Interpolator interpolator = new AnimationInterpolator();

    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
    }

    /**
     * While a prompt (type 1 or 2) is shown, back does nothing, and the same holds while an ad is
     * shown; otherwise the result closes.
     */
    @Override public void onBackPressed() {
        if (resultFragment != null && (resultFragment.getResultType() == 1
                || resultFragment.getResultType() == 2)) {
            // a prompt is dismissed only through its own buttons
        } else {
            if (resultFragment == null || !resultFragment.isAdShown()) {
                closeResult();
            }
        }
    }

    /**
     * If the fragment is missing or not attached, this falls back to the default back handling,
     * which finishes the activity.
     */
    private void closeResult() {
        if (resultFragment != null && resultFragment.isAdded()) {
            resultFragment.dismissWithAnimation();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void finish() {
        super.finish();
        // Drops the exit transition so that closing shows only the fragment's fade.
        overridePendingTransition(0, 0);
    }

    @Override public void onClick(View view) {
        // Only taps on the outer layout count; they go through onBackPressed, so they follow the
        // same prompt and ad rules.
        if (contentView == view) {
            onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
