package com.zenralix.parallel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.zenralix.parallel.ads.AdError2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The interstitial placement's loaders over networks that fill nothing: each load must end in an
 * error its waiting placement sees, not hang until the placement's time runs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInNoFillTest {

    @Test
    public void facebookAndOfferInterstitialsEndInNoFill() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("key_facebook_placement_id", "placement");
        assertEndsInError(new FacebookLoader().load(RuntimeEnvironment.getApplication(), extras));
        assertEndsInError(new DelayedPsAdLoader().load(RuntimeEnvironment.getApplication(), new Bundle()));
    }

    /**
     * Waits off the main thread, as the placement does, while the main looper runs the loads.
     */
    private static void assertEndsInError(final AdFuture2<?> future) throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            Future<?> waiting = background.submit(() -> future.awaitAds(5, TimeUnit.SECONDS));
            long end = System.currentTimeMillis() + 5000;
            while (!waiting.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            waiting.get(0, TimeUnit.MILLISECONDS);
            fail("a network here filled an ad");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AdError2);
        } finally {
            background.shutdownNow();
        }
    }
}
