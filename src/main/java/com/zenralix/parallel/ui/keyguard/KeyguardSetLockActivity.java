/*
 * Records a new unlock pattern, or replaces an existing one, through a small state machine driven
 * by the pattern callbacks. With no stored pattern it starts in FIRST_SET. Otherwise it starts in
 * CHANGE_SET, where the current pattern must be drawn before a new one can be set. A new pattern
 * is drawn, then confirmed by drawing it again; only a matching confirmation writes it to
 * app_lock_key and finishes with RESULT_OK. Each outcome posts the activity itself as a delayed
 * Runnable, whose run clears the view and then either redraws the current stage's prompts via
 * applyState or finishes.
 */
package com.zenralix.parallel.ui.keyguard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.widgets.PatternUtils;
import com.zenralix.parallel.widgets.PatternView;

import java.util.List;

/**
 * The activity is its own Runnable, so the pending update posted on patternView can be removed by
 * reference.
 */
public final class KeyguardSetLockActivity extends LBEActivity implements
        PatternView.OnPatternListener, Runnable {
    private TextView titleView;
    private TextView hintView;
    private PatternView previewPatternView;
    private PatternView patternView;
    /**
     * Holds the stored pattern during CHANGE_SET, and the newly drawn one from FIRST_SET until it
     * is confirmed.
     */
    private String firstPattern;
    private int state;
    /**
     * The stage to return to after a too-short drawing. applyState zeroes it once used.
     */
    private int previousState;
    /**
     * FLAG_RESET or FLAG_FINISH for the next run. A later scheduleUpdate overwrites it.
     */
    private int pendingFlags;
    private int normalColor;
    private int errorColor;

    public static Intent createIntent(final Context context, int title) {
        final Intent intent = new Intent(context, KeyguardSetLockActivity.class);
        intent.putExtra("extra_title", title);
        return intent;
    }

    /**
     * Stage values held in state. SO_SHORT lasts only until applyState resolves it.
     */
    static final class LockStage {
        public final static int FIRST_SET = 1;
        public final static int CHANGE_SET = 2;
        public final static int CONFIRM = 3;
        public final static int SO_SHORT = 4;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyguard_set_lock);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title resource comes from the extra set by createIntent and defaults to
        // pattern_set_title.
        setTitleOnly(getString(getIntent().getIntExtra("extra_title", R.string.pattern_set_title)));
        titleView = (TextView) findViewById(R.id.title);
        hintView = (TextView) findViewById(R.id.pattern_hint);
        patternView = (PatternView) findViewById(R.id.pattern_view);
        previewPatternView = (PatternView) findViewById(R.id.pattern_preview);

        patternView.setOnPatternListener(this);
        previewPatternView.setPathVisible(false);
        firstPattern = ConfigPreferences.getInstance().getString("app_lock_key", "");
        // An empty stored value means no lock exists yet, so verifying an old pattern is skipped.
        state = TextUtils.isEmpty(firstPattern) ? LockStage.FIRST_SET : LockStage.CHANGE_SET;
        normalColor = getResources().getColor(R.color.pattern_normal);
        errorColor = getResources().getColor(R.color.pattern_error);
        applyState();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onPatternStart() {
        // Drops any pending update and queues an immediate reset, which clears the view and
        // reapplies the current stage's prompts.
        cancelPendingUpdate();
        scheduleUpdate(FLAG_RESET, 0);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        // The preview mirrors the drawing during FIRST_SET and CHANGE_SET, but not during
        // confirmation.
        if (state == LockStage.FIRST_SET || state == LockStage.CHANGE_SET) {
            previewPatternView.setPattern(PatternView.DisplayMode.Correct, pattern);
        }
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> cells) {
        previousState = state;
        // Fewer than 4 cells turns any stage into SO_SHORT, with the real stage kept in
        // previousState. Example: 3 cells in CONFIRM give the too-short message, and 1000 ms later
        // applyState returns to CONFIRM.
        state = cells.size() < 4 ? LockStage.SO_SHORT : state;
        String pattern = PatternUtils.patternToString(cells);
        if (state == LockStage.FIRST_SET) {
            titleView.setText(R.string.pattern_recorded);
            titleView.setTextColor(normalColor);
            hintView.setVisibility(View.INVISIBLE);
            firstPattern = pattern;
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            state = LockStage.CONFIRM;
            scheduleUpdate(FLAG_RESET, 500);
        } else if (state == LockStage.CHANGE_SET) {
            // A match with the stored pattern moves on to FIRST_SET so the new pattern can be
            // drawn. A mismatch stays in CHANGE_SET and retries after 1000 ms.
            if (TextUtils.equals(firstPattern, pattern)) {
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                state = LockStage.FIRST_SET;
                scheduleUpdate(FLAG_RESET, 500);
            } else {
                titleView.setText(R.string.pattern_mismatch);
                titleView.setTextColor(errorColor);
                hintView.setVisibility(View.INVISIBLE);
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                previewPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                scheduleUpdate(FLAG_RESET, 1000);
            }
        } else if (state == LockStage.CONFIRM) {
            // Only a repeat of firstPattern is saved. The view freezes and FLAG_FINISH ends the
            // activity 500 ms later. A mismatch stays in CONFIRM with the same first pattern.
            if (TextUtils.equals(firstPattern, pattern)) {
                Toast.makeText(this, R.string.pattern_saved, Toast.LENGTH_LONG).show();
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                patternView.setInputEnabled(false);
                ConfigPreferences.getInstance().putString2("app_lock_key", pattern);
                scheduleUpdate(FLAG_FINISH, 500);
            } else {
                titleView.setText(R.string.pattern_mismatch);
                titleView.setTextColor(errorColor);
                hintView.setVisibility(View.INVISIBLE);
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                previewPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                scheduleUpdate(FLAG_RESET, 1000);
            }
        } else if (state == LockStage.SO_SHORT) {
            titleView.setText(R.string.pattern_too_short);
            titleView.setTextColor(errorColor);
            hintView.setVisibility(View.INVISIBLE);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            previewPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            scheduleUpdate(FLAG_RESET, 1000);
        }
    }

    /**
     * Bit flags tested separately in run.
     */
    private static final int FLAG_RESET = 0x10;
    private static final int FLAG_FINISH = 0x20;

    private void cancelPendingUpdate() {
        patternView.removeCallbacks(this);
    }

    private void scheduleUpdate(int flags, long delay) {
        pendingFlags = flags;
        patternView.postDelayed(this, delay);
    }

    @Override
    public void run() {
        // Clearing and re-enabling input happen before the flags are read, whatever they hold.
        // Finishing is skipped if the activity is already finishing.
        patternView.clearPattern();
        patternView.setInputEnabled(true);
        if ((pendingFlags & FLAG_RESET) != 0) {
            applyState();
        }
        if (!isFinishing() && (pendingFlags & FLAG_FINISH) != 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The loop exists for SO_SHORT: it swaps in previousState and loops once more to draw that
     * stage's prompts. An unknown previousState returns with state still SO_SHORT. CHANGE_SET
     * keeps the preview pattern, while FIRST_SET and CONFIRM clear it.
     */
    private void applyState() {
        while (true) {
            switch (state) {
                case LockStage.FIRST_SET:
                    titleView.setText(R.string.pattern_draw_new);
                    titleView.setTextColor(normalColor);
                    hintView.setVisibility(View.VISIBLE);
                    previewPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
                    previewPatternView.clearPattern();
                    return;
                case LockStage.CONFIRM:
                    titleView.setText(R.string.pattern_confirm_title);
                    titleView.setTextColor(normalColor);
                    hintView.setVisibility(View.INVISIBLE);
                    previewPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
                    previewPatternView.clearPattern();
                    return;
                case LockStage.CHANGE_SET:
                    titleView.setText(R.string.pattern_confirm_title);
                    titleView.setTextColor(normalColor);
                    hintView.setVisibility(View.INVISIBLE);
                    previewPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
                    return;
                case LockStage.SO_SHORT:
                    // Too short: fall back to the stage the pattern was entered in.
                    if (previousState == LockStage.FIRST_SET
                            || previousState == LockStage.CHANGE_SET
                            || previousState == LockStage.CONFIRM) {
                        state = previousState;
                        previousState = 0;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending update, so run does not touch views or finish after destruction.
        cancelPendingUpdate();
    }
}
