package com.zenralix.parallel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves ad clicks in the background: each click URL is requested without following redirects,
 * and its Location followed by hand, until a market: link or a Play Store page comes. The
 * request's listener is told on the main thread. The last task of each package is kept, so a
 * launch can wait for a resolve still under way.
 */
public final class DeepLinkResolver {
    private static final int MAX_REDIRECTS = 10;
    private static DeepLinkResolver instance;
    private final Map<String, ResolveTask> tasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdPlacementFactory placementFactory;

    public static synchronized DeepLinkResolver getInstance(Context context) {
        if (instance == null) {
            instance = new DeepLinkResolver();
        }
        return instance;
    }

    /**
     * Makes the placements that track resolves.
     */
    public void setListener(AdPlacementFactory placementFactory) {
        this.placementFactory = placementFactory;
    }

    public ResolveTask getCached(String packageName) {
        return packageName == null ? null : this.tasks.get(packageName);
    }

    public ResolveTask resolve(ClickRequest request) {
        ResolveTask task = new ResolveTask(request);
        if (request.getPackageName() != null) {
            this.tasks.put(request.getPackageName(), task);
        }
        this.executor.execute(task);
        return task;
    }

    static boolean isStoreUrl(String url) {
        Uri uri = Uri.parse(url);
        return "market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost());
    }

    /**
     * Follows url's redirects; the store URL found, or null.
     */
    static String followToStore(String url, int timeoutMs) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS && url != null; hop++) {
            if (isStoreUrl(url)) {
                return url;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                int code = connection.getResponseCode();
                String location = code >= 300 && code < 400 ? connection.getHeaderField("Location") : null;
                url = location == null ? null : new URL(new URL(url), location).toString();
            } catch (MalformedURLException e) {
                // A Location with a scheme URL can't hold (market:) is taken as it is.
                url = connection.getHeaderField("Location");
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }

    public final class ResolveTask implements Runnable {
        private final ClickRequest request;
        private final CountDownLatch done = new CountDownLatch(1);

        ResolveTask(ClickRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            String storeUrl = null;
            try {
                if (this.request.getClickUrls() != null) {
                    for (String clickUrl : this.request.getClickUrls()) {
                        try {
                            storeUrl = clickUrl == null ? null : followToStore(clickUrl, this.request.getTimeoutMs());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (storeUrl != null) {
                            break;
                        }
                    }
                }
            } finally {
                this.done.countDown();
            }
            final String url = storeUrl;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ClickRequest.ResolveListener listener = request.getResolveListener();
                    if (listener != null) {
                        Uri uri = url == null ? null : Uri.parse(url);
                        listener.onResolved(request, url != null, uri, url, uri != null && "market".equals(uri.getScheme()));
                    }
                }
            });
        }

        public boolean isDone() {
            return this.done.getCount() == 0;
        }

        public void awaitTimeout(int timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            if (!this.done.await(timeout, unit)) {
                throw new TimeoutException();
            }
        }
    }
}
