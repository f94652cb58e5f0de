package com.zenralix.parallel.service.localproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The clones' proxy (engine: 127.0.0.1:3420): a request goes to the upstream proxy with its
 * credentials added, the answer comes back, and after stop nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalProxyServiceTest {
    @Test
    public void relaysThroughUpstreamWithCredentialsUntilStopped() throws Exception {
        LocalProxyService service = Robolectric.buildService(LocalProxyService.class).create().get();
        ProxyServiceBinder proxy = ProxyServiceBinder.ProxyServiceStub.asInterface(service.onBind(new Intent()));
        try (ServerSocket upstream = new ServerSocket(0)) {
            proxy.startProxy("127.0.0.1", upstream.getLocalPort(), "user:pw");
            try (Socket client = new Socket("127.0.0.1", 3420)) {
                client.getOutputStream().write(("GET http://example.test/ HTTP/1.1\r\nHost: example.test\r\n"
                        + "Proxy-Connection: keep-alive\r\n\r\n").getBytes());
                try (Socket relayed = upstream.accept()) {
                    BufferedReader head = new BufferedReader(new InputStreamReader(relayed.getInputStream()));
                    assertEquals("GET http://example.test/ HTTP/1.1", head.readLine());
                    assertEquals("Proxy-Authorization: Basic dXNlcjpwdw==", head.readLine());
                    // Only a connection's first head gets the credentials, so the request is sent on to close after its answer.
                    assertEquals("Connection: close", head.readLine());
                    assertEquals("Host: example.test", head.readLine());
                    assertEquals("", head.readLine());
                    OutputStream answer = relayed.getOutputStream();
                    answer.write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                    answer.flush();
                    assertEquals("HTTP/1.1 204 No Content",
                            new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                }
            }
        }
        proxy.stopProxy();
        // The port is let go once the accepting thread has seen the close.
        boolean refused = false;
        for (int i = 0; i < 50 && !refused; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 3420)) {
                Thread.sleep(100);
            } catch (IOException e) {
                refused = true;
            }
        }
        assertTrue(refused);
        service.onDestroy();
    }
}
