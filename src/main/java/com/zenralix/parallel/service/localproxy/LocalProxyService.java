package com.zenralix.parallel.service.localproxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The clones' HTTP proxy: listens on 127.0.0.1:3420 and relays each connection to the upstream
 * proxy the server handed out, adding its credentials to the request head.
 */
public class LocalProxyService extends Service {
    static final int PORT = 3420;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private String upstreamHost;
    private int upstreamPort;
    private String authorization;

    private final ProxyServiceBinder.ProxyServiceStub binder = new ProxyServiceBinder.ProxyServiceStub() {
        @Override
        public void startProxy(String host, int port, String password) {
            LocalProxyService.this.startProxy(host, port, password);
        }

        @Override
        public void stopProxy() {
            LocalProxyService.this.stopProxy();
        }

        @Override
        public boolean isRunning() {
            return serverSocket != null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopProxy();
        executor.shutdownNow();
    }

    synchronized void startProxy(String host, int port, String password) {
        stopProxy();
        upstreamHost = host;
        upstreamPort = port;
        authorization = TextUtils.isEmpty(password) ? null
                : "Proxy-Authorization: Basic " + Base64.encodeToString(password.getBytes(), Base64.NO_WRAP) + "\r\n";
        try {
            final ServerSocket socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            socket.setReuseAddress(true);
            serverSocket = socket;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    relay(client);
                                }
                            });
                        } catch (IOException e) {
                            // Closed by stopProxy.
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized void stopProxy() {
        close(serverSocket);
        serverSocket = null;
    }

    void relay(final Socket client) {
        Socket upstream = null;
        try {
            upstream = new Socket(upstreamHost, upstreamPort);
            InputStream in = client.getInputStream();
            OutputStream out = upstream.getOutputStream();
            out.write(withAuthorization(readHead(in)));
            out.flush();
            final Socket server = upstream;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    pump(server, client);
                }
            });
            pump(client, upstream);
        } catch (IOException e) {
            close(client);
            close(upstream);
        }
    }

    /**
     * The request line and headers, up to and with the empty line.
     */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int b;
        while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
        }
        return head.toByteArray();
    }

    /**
     * Only this first head of a connection gets the credentials, so a plain (non-CONNECT) request
     * also asks the upstream to close after its answer: the client's next request then comes on a
     * new connection with a head of its own.
     */
    private byte[] withAuthorization(byte[] head) {
        if (authorization == null) {
            return head;
        }
        String text = new String(head);
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) {
            return head;
        }
        String rest = text.substring(lineEnd + 2);
        if (!text.startsWith("CONNECT ")) {
            rest = "Connection: close\r\n" + rest.replaceAll("(?im)^(proxy-)?connection:.*\r\n", "");
        }
        return (text.substring(0, lineEnd + 2) + authorization + rest).getBytes();
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // Either side went away.
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
    }
}
