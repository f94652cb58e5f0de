package com.zenralix.parallel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zenralix.parallel.utility.Md5Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The process's one Volley request queue and image loader for the app's servers, and the body
 * encoding they speak: every request and response body is gzip-compressed.
 */
public final class AppConfigLoader {
    private static AppConfigLoader instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    public AppConfigLoader(Context context) {
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        this.imageLoader = new ImageLoader(this.requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
        synchronized (AppConfigLoader.class) {
            instance = this;
        }
    }

    /**
     * Builds the queue on the first call; later calls keep it.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            new AppConfigLoader(context);
        }
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.requestQueue.stop();
            instance = null;
        }
    }

    public static synchronized AppConfigLoader getInstance() {
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return getInstance().requestQueue;
    }

    public static ImageLoader getImageLoader() {
        return getInstance().imageLoader;
    }

    public <T> Request<T> add(Request<T> request) {
        return this.requestQueue.add(request);
    }

    public static byte[] encode(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return bytes.toByteArray();
    }

    public static byte[] decode(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] pack(byte[] data) throws IOException {
        return encode(data);
    }

    public static byte[] unpack(byte[] data) throws IOException {
        return decode(data);
    }

    /**
     * The name a URL's entry has in a disk cache: the MD5 of its UTF-8 bytes in hex.
     */
    public static String hashKey(String url) {
        return Md5Utils.md5Hex(url.getBytes(Charset.forName("UTF-8")));
    }
}
