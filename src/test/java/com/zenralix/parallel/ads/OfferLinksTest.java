package com.zenralix.parallel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.DeepLinkResolver;
import com.zenralix.parallel.model.Offer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An offer picked on the clone page: its impression links are sent, and only its pre-clickable
 * links are resolved ahead, so the install later finds the store page under the offer's package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfferLinksTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void impressionsAreSentAndOnlyPreClickableLinksResolveAhead() throws Exception {
        final List<String> hits = new CopyOnWriteArrayList<>();
        String base = serve(hits, "market://details?id=com.example.game&referrer=r");
        Offer offer = new Offer();
        offer.pkgName = "com.example.game";
        offer.offerResolveTimeout = 5000;
        offer.clickUrls = new ArrayList<>();
        offer.clickUrls.add(link(base + "/click-later", base + "/seen", false));
        offer.clickUrls.add(link(base + "/click-ahead", null, true));
        Context context = RuntimeEnvironment.getApplication();

        AdLoadCache.sendImpressionUrls(context, offer);
        AdLoadCache.preloadClickUrls(context, offer);

        DeepLinkResolver.ResolveTask task = DeepLinkResolver.getInstance(context).getCached("com.example.game");
        task.awaitTimeout(5, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 5000;
        while (!hits.contains("/seen") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(hits.contains("/seen"));
        assertTrue(hits.contains("/click-ahead"));
        assertFalse(hits.contains("/click-later"));
        assertEquals(2, hits.size());
    }

    @Test
    public void anUnreachableClickLinkDoesNotStopTheNextOne() throws Exception {
        final List<String> hits = new CopyOnWriteArrayList<>();
        String base = serve(hits, "market://details?id=com.example.puzzle");
        // A port nothing listens on any more.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Offer offer = new Offer();
        offer.pkgName = "com.example.puzzle";
        offer.offerResolveTimeout = 5000;
        offer.clickUrls = new ArrayList<>();
        offer.clickUrls.add(link("http://127.0.0.1:" + closedPort + "/click-dead", null, true));
        offer.clickUrls.add(link(base + "/click-ahead", null, true));
        Context context = RuntimeEnvironment.getApplication();

        AdLoadCache.preloadClickUrls(context, offer);

        DeepLinkResolver.getInstance(context).getCached("com.example.puzzle").awaitTimeout(5, TimeUnit.SECONDS);
        assertTrue(hits.contains("/click-ahead"));
    }

    /** A local server that records each path asked for and sends the /click ones on to location. */
    private String serve(final List<String> hits, final String location) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/click") ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Offer.UrlItem link(String clickUrl, String impressionUrl, boolean preClickable) {
        Offer.UrlItem item = new Offer.UrlItem();
        item.clickUrl = clickUrl;
        item.impressionUrl = impressionUrl;
        item.preClickable = preClickable;
        return item;
    }
}
