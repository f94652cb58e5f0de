package com.zenralix.parallel.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.start.AppStart;
import com.zenralix.parallel.start.MainLooperWait;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.ui.HomeScreensTest;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The browser as Home opens it: its start page offers the sites the app server (here on this
 * machine) gives, and a tapped site opens in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class BrowserActivityTest {
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aSiteTheServerOffersOpensInThePage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String page = base + "page.html";
        server.createContext("/web_sites", answer("{\"status\":1,\"sites\":[{\"title\":\"Local page\",\"url\":\"" + page + "\"}]}"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // No Google Play services on this device: binding its advertising id service fails.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, base);
        // The browser's loads reach the engine, which answers once its part of the start has run.
        AppStart.startEngineProcess(app);

        BrowserActivity.start(app, "byHome", false);
        BrowserActivity browser = (BrowserActivity) AppStart.follow(app).get(0);
        final View content = browser.findViewById(android.R.id.content);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeScreensTest.find(content, "Local page") != null;
            }
        });
        HomeScreensTest.find(content, "Local page").performClick();

        assertEquals(View.VISIBLE, browser.webView.getVisibility());
        assertEquals(page, shadowOf(browser.webView).getLastLoadedUrl());
    }

    private static HttpHandler answer(final String json) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        };
    }
}
