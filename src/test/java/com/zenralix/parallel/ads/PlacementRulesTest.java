package com.zenralix.parallel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zenralix.parallel.start.MainLooperWait.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.AdProducerFuture;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.InterstitialPlacement2;
import com.zenralix.parallel.ads.placement.LoadRequest;
import com.zenralix.parallel.ads.placement.PlacementLoader;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The ad policy the config server sends decides which placements load and how often they
 * show; a placement whose only network fills nothing tells its screen so, on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacementRulesTest {
    /**
     * Lock screen (19) off; Home (4) on, at most two shows a day; the cleaner (22) on, waiting a
     * second for Facebook, its one network.
     */
    private static final String POLICY = "{\"status\":1,\"policyId\":9,\"ttl\":6,\"policy\":["
            + "{\"pageId\":19,\"enable\":false},"
            + "{\"pageId\":4,\"enable\":true,\"interval\":0,\"maxDailyCnt\":2,"
            + "\"ads\":[{\"adSources\":[3],\"fbPlacementId\":\"home\"}]},"
            + "{\"pageId\":22,\"enable\":true,\"ads\":[{\"adSources\":[3],\"fbPlacementId\":\"clean\",\"adWaitTime\":[1000]}]}]}";
    private HttpServer server;

    @Before
    public void policyFromTheConfigServer() throws Exception {
        server = servePolicy(POLICY);
        assertEquals(9, PlacementManager.getInstance(RuntimeEnvironment.getApplication()).getPolicy2().getPolicyId());
    }

    /** The config server sends this policy, and the app has fetched it as a placement does. */
    public static HttpServer servePolicy(final String policy) throws Exception {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/affGetPolicy", exchange -> {
            byte[] out = AppConfigLoader.encode(policy.getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        PlacementManager.policyRequestUrl = "";
        AppConfigLoader.init(app);
        // A placement fetches the policy off the main thread, where Volley hands the reply.
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<PlacementManager.AdPolicy> fetch = background.submit(() -> PlacementManager.getInstance(app).fetchPolicy(true));
        await(fetch::isDone);
        background.shutdown();
        fetch.get();
        return server;
    }

    @After
    public void stop() {
        AppConfigLoader.release();
        server.stop(0);
    }

    @Test
    public void thePolicyDecidesWhichPlacementsLoadAndHowOftenTheyShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new PlacementLoader(app, 19).shouldLoad());
        PlacementLoader home = new PlacementLoader(app, 4);
        assertTrue(home.shouldLoad());

        assertTrue(home.isCacheAvailable());
        home.markShown();
        later();
        assertTrue(new PlacementLoader(app, 4).isCacheAvailable());
        home.markShown();
        later();
        assertFalse(new PlacementLoader(app, 4).isCacheAvailable());
    }

    @Test
    public void aNoFillReachesTheScreensCallbackOnTheMainThread() throws Exception {
        final List<Object> heard = new CopyOnWriteArrayList<>();
        PlacementLoader clean = new PlacementLoader(RuntimeEnvironment.getApplication(), 22);
        assertTrue(clean.isEnabled());
        clean.load(new LoadRequest.Builder().setAdListener(new AdLoadCallback() {
            @Override
            public void onLoaded2(List<NativeAd> ads) {
                heard.add(ads);
            }

            @Override
            public void onClick2(AdError2 error) {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? error : "off the main thread");
            }
        }).build());

        await(() -> !heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, heard.size());
        assertSame(AdError2.class, heard.get(0).getClass());
    }

    @Test
    public void aProducerAdSeenQueuedIsStillThereToTake() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One producer ad saved in the queue's file by an earlier run.
        Files.write(new File(app.getFilesDir(), "persistent_ad_queue.json").toPath(),
                "[{\"title\":\"Puzzle\",\"pkgName\":\"com.example.puzzle\"}]".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setStaticField(PersistentAdQueue.class, "instance", null);
        // The placement loader asks whether the future is done, then takes its ads.
        AdProducerFuture future = new AdProducerFuture(app, 22, null, 1);
        assertTrue(future.isDone());
        assertEquals("Puzzle", future.awaitAll().get(0).getTitle());
    }

    @Test
    @Config(application = DAApp.class)
    public void anExpiredPolicyStillKeepsADisabledInterstitialFromShowing() throws Exception {
        UserGate.ensureUserId(RuntimeEnvironment.getApplication());
        server.stop(0);
        server = servePolicy("{\"status\":1,\"policyId\":9,\"ttl\":0,\"policy\":[{\"pageId\":14,\"enable\":false,\"interval\":0}]}");
        // ttl 0: the policy expires as soon as the clock moves on.
        Thread.sleep(5);
        assertFalse(new InterstitialPlacement2(RuntimeEnvironment.getApplication()).isCacheAvailable());
    }

    /** Some time on, on the app's clock and the wall clock. */
    private static void later() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(5);
    }
}
