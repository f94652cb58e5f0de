package com.zenralix.parallel.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/** The search screen's loader asks the app server for the keyword and gives back its page, or the error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchAppLoaderTest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/searchApps", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String keyword = JSON.parseObject(new String(AppConfigLoader.decode(body.toByteArray()), UTF_8)).getString("keyword");
                if ("chat".equals(keyword)) {
                    byte[] out = AppConfigLoader.encode(("{\"pageId\":3,\"tid\":\"t1\",\"page\":[{\"appName\":\"Chat\","
                            + "\"pkgName\":\"com.example.chat\",\"rating\":4.5}]}").getBytes(UTF_8));
                    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, out.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(out);
                    }
                } else {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        AppConfigLoader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppConfigLoader.release();
        server.stop(0);
    }

    /** Runs the load on a worker thread while the main looper delivers Volley's answer. */
    private SearchAppLoader.SearchAppResponse load(String keyword) throws Exception {
        final SearchAppLoader loader = new SearchAppLoader(RuntimeEnvironment.getApplication(), "unused");
        loader.setKeyword(keyword);
        final Object[] result = new Object[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = loader.loadInBackground();
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (SearchAppLoader.SearchAppResponse) result[0];
    }

    @Test
    public void theKeywordsAppsComeBackWithTheirPage() throws Exception {
        SearchAppLoader.SearchAppResponse response = load("chat");

        assertNull(response.volleyError);
        assertEquals(3, response.pageId);
        assertEquals("t1", response.tid);
        assertEquals("com.example.chat", response.page.get(0).pkgName);
        assertEquals(4.5f, response.page.get(0).rating, 0.001f);
    }

    @Test
    public void aServerFailureComesBackAsTheError() throws Exception {
        SearchAppLoader.SearchAppResponse response = load("boom");

        assertNotNull(response.volleyError);
        assertNull(response.page);
    }
}
