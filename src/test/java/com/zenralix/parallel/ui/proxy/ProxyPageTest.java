package com.zenralix.parallel.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.util.Base64;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.R;
import com.zenralix.parallel.service.localproxy.LocalProxyService;
import com.zenralix.parallel.start.AppStart;
import com.zenralix.parallel.start.MainLooperWait;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DownloadConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The proxy page as Home's menu opens it, with the engine running: the server first refuses a
 * proxy, then hands out one (a local server here), which the page's relay carries requests to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class ProxyPageTest {
    private HttpServer server;
    private ServiceController<LocalProxyService> relay;

    @After
    public void stop() {
        relay.destroy();
        server.stop(0);
        DownloadConfig.initialized = false;
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    @Test
    public void aRefusalLeavesThePageReadyAnAnswerConnectsThroughTheRelayAndDisconnectStopsIt() throws Exception {
        final List<String> proxied = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int port = server.getAddress().getPort();
        server.createContext("/getproxy", new HttpHandler() {
            private int asked;

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = asked++ == 0 ? "{\"status\":0}"
                        : "{\"status\":1,\"server\":\"127.0.0.1\",\"port\":" + port + ",\"password\":\"user:secret\"}";
                byte[] out = AppConfigLoader.encode(answer.getBytes(StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        // The same server is the upstream proxy: it sees what a clone asks the relay for.
        server.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                proxied.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + port);
        AppStart.startEngineProcess(app);
        // The system binds the page to the relay service.
        relay = Robolectric.buildService(LocalProxyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalProxyService.class), relay.get().onBind(null));

        ProxyConnectionActivity.start2(app, "fromHomePage");
        final Activity page = AppStart.follow(app).get(0);
        page.findViewById(R.id.start_now_button).performClick();
        final View connect = page.findViewById(R.id.connect_button);
        final View disconnect = page.findViewById(R.id.disconnect_button);
        assertTrue(connect.isShown() && connect.hasOnClickListeners());

        connect.performClick();
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getString(R.string.proxy_loading_two_apps_failed_connect).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(connect.hasOnClickListeners());

        connect.performClick();
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return disconnect.isShown() && disconnect.hasOnClickListeners();
            }
        });
        HttpURLConnection request = (HttpURLConnection) new URL("http://clone.example/page")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3420)));
        assertEquals(204, request.getResponseCode());
        assertEquals("http://clone.example/page Basic " + Base64.encodeToString("user:secret".getBytes(), Base64.NO_WRAP), proxied.get(0));

        disconnect.performClick();
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !disconnect.isShown() && connect.hasOnClickListeners();
            }
        });
        try (Socket closed = new Socket("127.0.0.1", 3420)) {
            throw new AssertionError("the relay still listens");
        } catch (ConnectException expected) {
            // Disconnected: nothing listens on the relay's port.
        }
    }
}
