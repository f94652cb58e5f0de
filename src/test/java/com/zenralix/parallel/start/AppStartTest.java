package com.zenralix.parallel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.tour.TourPageFirst;
import com.zenralix.parallel.ui.tour.TourPageThird;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start in the main process, as AppStart does it: the launcher leads through the tour to Home
 * on a fresh install, and straight to Home on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class AppStartTest {
    private static final String SPLASH = "com.zenralix.parallel.ui.tour.SplashActivity";
    private static final String TOUR = "com.zenralix.parallel.ui.tour.NewGuideTourActivity";
    private static final String HOME = "com.zenralix.parallel.ui.HomeActivity";

    @Test
    public void freshInstallGoesThroughTheTourAndTheNextStartSkipsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.zenralix.parallel.DAApp", app.getClass().getName());
        // A fresh install: the settings kept in this JVM by earlier tests go.
        ConfigPreferences.getInstance().edit().clear().commit();
        // The user grants what Home asks for, so no permission screen comes up over it.
        shadowOf(app).grantPermissions(PermissionUtils.allPermissions);

        List<Activity> first = AppStart.launch(app);
        assertEquals(names(SPLASH, TOUR), names(first));
        // The tour shows its pages one after another; REPLAY comes with the end and starts again.
        FragmentActivity tour = (FragmentActivity) first.get(1);
        View replay = tour.findViewById(R.id.new_guide_tour_replay_button);
        idleUntil(() -> page(tour) instanceof TourPageFirst);
        assertFalse(replay.isShown());
        idleUntil(() -> page(tour) instanceof TourPageThird);
        assertFalse(replay.isShown());
        idleUntil(replay::hasOnClickListeners);
        assertTrue(replay.isShown());
        replay.performClick();
        assertTrue(page(tour) instanceof TourPageFirst);
        tour.findViewById(R.id.new_guide_tour_action_button).performClick();
        assertEquals(names(HOME), names(AppStart.follow(app)));

        assertEquals(names(SPLASH, HOME), names(AppStart.launch(app)));
    }

    private static Fragment page(FragmentActivity tour) {
        return tour.getSupportFragmentManager().findFragmentById(R.id.new_guide_tour_fragment_container);
    }

    /** Lets the main looper's clock run, 10 s at the most, until done holds. */
    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static List<String> names(List<Activity> activities) {
        List<String> list = new ArrayList<>();
        for (Activity activity : activities) {
            list.add(activity.getClass().getName());
        }
        return list;
    }
}
