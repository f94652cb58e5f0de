package com.zenralix.parallel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.RequestFuture;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.utility.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/** A server call goes to the service's path under the configured base URL, with gzip bodies both ways. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerConfigTest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                JSONObject reply = new JSONObject();
                reply.put("path", exchange.getRequestURI().getPath());
                reply.put("got", body.length == 0 ? null : JSON.parseObject(new String(AppConfigLoader.decode(body), UTF_8)));
                reply.put("version", 3);
                byte[] out = AppConfigLoader.encode(reply.toJSONString().getBytes(UTF_8));
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        AppConfigLoader.release();
        server.stop(0);
    }


    @Test
    public void aConfigValueIsFetchedFromTheConfiguredServerAndParsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        AppConfigLoader.init(app);
        String url = ConfigStore.getUrl(app, "affGetPolicy");

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AppConfigLoader.getRequestQueue().add(new JsonRequestBase(url, "{\"policyId\":7}", future, future));
        long deadline = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject reply = future.get(1, TimeUnit.SECONDS);

        assertEquals("/affGetPolicy", reply.getString("path"));
        assertEquals(7, reply.getJSONObject("got").getIntValue("policyId"));
        assertEquals(3, reply.getIntValue("version"));
    }
}
