package com.zenralix.parallel.ui.keyguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.R;
import com.zenralix.parallel.service.KeyguardService;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.widgets.PatternView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The app lock: a pattern set from the lock settings (opened as the home menu opens it), then asked
 * for by the lock screen when a clone's activity comes to the front after the screen went off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /** The stored settings (and the running lock service) outlive the test's app: later tests start without them. */
    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(KeyguardService.class, "instanceRef", null);
    }

    @Test
    public void patternSetThenAskedForWhenACloneOpensAndOnlyItUnlocks() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserGate.ensureUserId(app);
            }
        }).start();
        Activity settings = Robolectric.buildActivity(KeyguardSettingActivity.class,
                new Intent(app, KeyguardSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        settings.findViewById(R.id.pattern_switch).performClick();

        // No pattern is stored yet, so turning the lock on asks for one: drawn, then confirmed.
        ShadowActivity.IntentForResult setLockRequest = shadowOf(settings).getNextStartedActivityForResult();
        Activity setLock = Robolectric.buildActivity(KeyguardSetLockActivity.class, setLockRequest.intent).setup().get();
        assertEquals(app.getString(R.string.pattern_too_short), draw(setLock, R.id.title, 0, 1, 2));
        draw(setLock, R.id.title, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.pattern_mismatch), draw(setLock, R.id.title, 0, 1, 2, 4));
        draw(setLock, R.id.title, 0, 1, 2, 5);
        assertTrue(setLock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setLock).getResultCode());
        shadowOf(app).clearStartedServices();
        shadowOf(settings).receiveResult(setLockRequest.intent, Activity.RESULT_OK, null);
        assertTrue(KeyguardService.isPatternSwitcherEnabled());
        assertEquals("0125", ConfigPreferences.getInstance().getString("app_lock_key", ""));

        Intent serviceStart = shadowOf(app).getNextStartedService();
        assertEquals(KeyguardService.class.getName(), serviceStart.getComponent().getClassName());
        Robolectric.buildService(KeyguardService.class, serviceStart).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        // The engine reports a clone's activity resumed: the lock screen is started over it.
        shadowOf(app).clearNextStartedActivities();
        DAActivityManager.getUICallBack().reportActivityResume(new ComponentName("com.example.clone", "com.example.clone.Main"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(KeyguardConfirmActivity.class.getName(), lock.getComponent().getClassName());

        Activity confirm = Robolectric.buildActivity(KeyguardConfirmActivity.class, lock).setup().get();
        assertEquals(app.getString(R.string.pattern_wrong), draw(confirm, R.id.keyguard_title, 0, 1, 2, 4));
        assertFalse(confirm.isFinishing());
        draw(confirm, R.id.keyguard_title, 0, 1, 2, 5);
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    /**
     * Draws through the given cells (0-8, row by row) of the activity's pattern view, one touch event
     * a main-looper turn 40 ms apart as a finger gives them, and returns the title shown as it lifts.
     */
    private static String draw(Activity activity, int titleId, int... cells) {
        PatternView view = (PatternView) activity.findViewById(R.id.pattern_view);
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 40));
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, (cell % 3 + 0.5f) * w, (cell / 3 + 0.5f) * h, 0));
        }
        String title = ((TextView) activity.findViewById(titleId)).getText().toString();
        idle();
        return title;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
