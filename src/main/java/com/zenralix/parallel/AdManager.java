package com.zenralix.parallel;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.LruCache;
import android.webkit.WebSettings;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.client.AdInfoFactory;
import com.zenralix.parallel.model.AdClientInfo;
import com.zenralix.parallel.model.AdRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's ad layer as the rest of the app reaches it: the intervals of its periodic reports, the
 * ad records, the shared ad image cache, and the helpers in AdPolicy.
 */
public final class AdManager {
    public static final AdManager INSTANCE = new AdManager();
    public static final AdPolicy policy = new AdPolicy();

    private AdManager() {
    }

    /**
     * How often the app process sends its analytics report.
     */
    public long getRefreshInterval() {
        return TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Drops the loaded ads and the ad images when memory runs low.
     */
    public void releaseCache() {
        AdLoadCache.getInstance().clear();
        ImageHelper.release();
    }

    /**
     * The ad policy as the app's other parts use it, and the file and SQL helpers they share.
     */
    public static final class AdPolicy {
        AdPolicy() {
        }

        /**
         * How often the build's configuration is reported: once a day.
         */
        public long getReportInterval() {
            return TimeUnit.DAYS.toMillis(1);
        }

        /**
         * The record an ad's events are reported with, from the extras its placement stamped on
         * it.
         */
        public AdRecord toAdRecord(NativeAd ad) {
            android.os.Bundle extras = ad.getExtras();
            String fbPlacementId = extras.getString("fbPlacementId");
            return new AdRecord.Builder()
                    .setPolicyId(String.valueOf(extras.getInt("policyId")))
                    .setPageId(String.valueOf(extras.getInt("pageId")))
                    .setRowId(extras.getString("rowId"))
                    .setAdSource(String.valueOf(ad.getTypeId()))
                    .setAdType(ad.getType() != null ? String.valueOf(ad.getType().getOrdinal()) : null)
                    .setPkgName(ad.getPackageName())
                    .setAppId(ad.getAppId())
                    .setAdMobUnitId(extras.getString("adMobUnitId"))
                    .setFbPlacementId(fbPlacementId)
                    .setTimeStamp(extras.getLong("createTime"))
                    .setEventTime(String.valueOf(System.currentTimeMillis()))
                    .build();
        }

        public static PlacementManager.AdPolicy getPolicy(Context context) {
            return PlacementManager.getInstance(context).fetchPolicy(false);
        }

        /**
         * The policy stored on this device, or the bundled one.
         */
        public static PlacementManager.AdPolicy getLocalPolicy(Context context) {
            return PlacementManager.getInstance(context).loadCachedPolicy();
        }

        /**
         * The policy bundled with the app, or null when it has none.
         */
        public static PlacementManager.AdPolicy getDefaultPolicy() {
            try (InputStream in = ActivityThread.currentApplication().getAssets().open("ad_policy_default.json")) {
                return JSON.parseObject(new String(read(in), "UTF-8"), PlacementManager.AdPolicy.class);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * An ad a screen took is shown there, so no other placement serves it again.
         */
        public static void reportImpression(NativeAd ad) {
            AdLoadCache.getInstance().removeAd(ad);
        }

        public static void onAdsLoaded(Context context, List<NativeAd> ads) {
            for (NativeAd ad : ads) {
                reportImpression(ad);
            }
        }

        /**
         * An app was installed on the device; if an ad led to it, that ad's install is reported
         * (record type "5").
         */
        public static void onApplicationInstalled(ApplicationInfo info) {
            FeatureManager.trackAdInstallResult("5", info.packageName);
        }

        /**
         * An app was cloned into the space; if an ad led to it, that ad's install is reported
         * (record type "3").
         */
        public static void onAppCloned(String packageName) {
            FeatureManager.trackAdInstallResult("3", packageName);
        }

        /**
         * The SQL selection matching both; either may be empty.
         */
        public static String concatenateWhere(String a, String b) {
            return DatabaseUtils.concatenateWhere(a, b);
        }

        public static boolean isServerError(VolleyError error) {
            return error != null && error.networkResponse != null && error.networkResponse.statusCode >= 500;
        }

        public static String getUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }

        public static boolean isEmpty(byte[] data) {
            return data == null || data.length == 0;
        }

        /**
         * A debugging override file at the top of external storage, or null.
         */
        public static byte[] readBytes(String fileName) {
            return read(new File(Environment.getExternalStorageDirectory(), fileName));
        }

        /**
         * A file of the app's own files folder, or null when it is missing or unreadable.
         */
        public static byte[] readFile(Context context, String fileName) {
            return read(new File(context.getFilesDir(), fileName));
        }

        public static void writeFile(Context context, String fileName, byte[] data) {
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * When the file was last written, or 0 when it is missing.
         */
        public static long getFileTime(Context context, String fileName) {
            return new File(context.getFilesDir(), fileName).lastModified();
        }

        public static void deleteFile(Context context, String fileName) {
            new File(context.getFilesDir(), fileName).delete();
        }

        public static AdClientInfo buildClientInfo(Context context) {
            return AdInfoFactory.createClientInfo(context);
        }

        public static FeedbackRequest buildFeedbackRequest(Context context, String source, String packageName,
                String content, String contact, byte[] log) {
            FeedbackRequest request = new FeedbackRequest();
            request.clientInfo = buildClientInfo(context);
            request.source = source;
            request.packageName = packageName;
            request.content = content;
            request.contact = contact;
            request.log = isEmpty(log) ? null : Base64.encodeToString(log, Base64.NO_WRAP);
            return request;
        }

        /**
         * Posts the report to the server's "feedback" service and waits for its answer; null when
         * it can't be reached or answers with an error. Not for the main thread.
         */
        public static FeedbackResponse sendFeedback(Context context, FeedbackRequest request) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(ConfigStore.getUrl(context, "feedback")).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(JSON.toJSONString(request).getBytes("UTF-8"));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return JSON.parseObject(new String(read(in), "UTF-8"), FeedbackResponse.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The lock screen offers a fingerprint from Android 6.0, where the platform reads one.
         */
        public static boolean isFingerprintSupported(Context context) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }

        /**
         * The Google community entry is left out where Google services are not on the device.
         */
        public static boolean shouldHideGooglePlus() {
            try {
                ActivityThread.currentApplication().getPackageManager().getPackageInfo("com.google.android.gms", 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }
        }

        private static byte[] read(File file) {
            if (!file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                return read(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        private static byte[] read(InputStream in) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }
    }

    /**
     * The loader and memory cache of ad images, over the app's request queue.
     */
    public static final class ImageHelper {
        private static ImageLoader imageLoader;
        private static LruCache<String, Bitmap> bitmaps;
        private static final ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                synchronized (ImageHelper.class) {
                    return bitmaps != null ? bitmaps.get(url) : null;
                }
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                synchronized (ImageHelper.class) {
                    if (bitmaps != null) {
                        bitmaps.put(url, bitmap);
                    }
                }
            }
        };

        public static synchronized void init(Context context) {
            if (imageLoader == null) {
                AppConfigLoader.init(context);
                bitmaps = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };
                imageLoader = new ImageLoader(AppConfigLoader.getRequestQueue(), imageCache);
            }
        }

        public static synchronized ImageLoader getImageLoader() {
            return imageLoader;
        }

        public static ImageLoader.ImageCache getImageCache() {
            return imageCache;
        }

        static synchronized void release() {
            if (bitmaps != null) {
                bitmaps.evictAll();
            }
        }
    }
}
