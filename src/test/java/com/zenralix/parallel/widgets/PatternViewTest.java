package com.zenralix.parallel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The app lock stores the string of a drawn pattern and unlocks when a later stroke gives the same
 * string (KeyguardSetLockActivity / KeyguardConfirmActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PatternViewTest {

    private String detected;

    /** Draws through the centres of the given cells {row, column} on a 300x300 view. */
    private String draw(PatternView view, int[]... cells) {
        detected = null;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    cells[i][1] * 100 + 50, cells[i][0] * 100 + 50, 0));
        }
        int[] last = cells[cells.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP,
                last[1] * 100 + 50, last[0] * 100 + 50, 0));
        return detected;
    }

    @Test
    public void drawnPatternIsStoredAndOnlyTheSameStrokeMatchesIt() {
        PatternView view = new PatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCellAdded(List<PatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<PatternView.Cell> pattern) {
                detected = PatternUtils.patternToString(pattern);
            }
        });

        // Top row left to right, jumping over the middle cell, then down: the jumped cell counts.
        String stored = draw(view, new int[]{0, 0}, new int[]{0, 2}, new int[]{1, 2});
        assertEquals("0125", stored);

        assertTrue(TextUtils.equals(draw(view, new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 2},
                new int[]{1, 2}), stored));
        assertFalse(TextUtils.equals(draw(view, new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 2},
                new int[]{1, 1}), stored));

        // With input off (after a correct entry) a stroke gives nothing.
        view.setInputEnabled(false);
        assertEquals(null, draw(view, new int[]{0, 0}, new int[]{0, 1}));
    }
}
