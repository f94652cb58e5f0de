package com.zenralix.parallel;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.LruCache;
import android.webkit.WebSettings;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.mdremote.common.DAProcessInfo;
import com.zenralix.parallel.ads.AdLoadCache;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.client.AdInfoFactory;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AdClientInfo;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.model.ClientInfo;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.utility.BitmapLoader;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        private static final String PREFS_DENIED = "permission_denied";
        private static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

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
            return postJson(context, "feedback", request, FeedbackResponse.class);
        }

        /**
         * Asks the server's "url" service for the page a help screen shows; null on failure. Not
         * for the main thread.
         */
        public static UrlResponse queryUrl(Context context, UrlRequest request) {
            return postJson(context, "url", request, UrlResponse.class);
        }

        /**
         * Asks the server's "web_sites" service for the browser's start page sites; null on
         * failure. Not for the main thread.
         */
        public static WebSiteResponse requestWebSites(Context context, WebSiteRequest request) {
            return postJson(context, "web_sites", request, WebSiteResponse.class);
        }

        public static AdClientInfo getClientInfo() {
            return buildClientInfo(ActivityThread.currentApplication());
        }

        /**
         * The device part of a server request, in the device's default language.
         */
        public static DeviceInfo2 createDeviceInfo() {
            DeviceInfo2 info = new DeviceInfo2();
            info.language = java.util.Locale.getDefault().getLanguage();
            return info;
        }

        /**
         * The system download manager's row for the download, or null when it has none.
         */
        public static UpdateInfo.DownloadInfo getDownloadInfo(Context context, long downloadId) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                UpdateInfo.DownloadInfo info = new UpdateInfo.DownloadInfo();
                info.status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                info.failReason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                info.filePath = localUri == null ? null : Uri.parse(localUri).getPath();
                return info;
            }
        }

        /**
         * An older update's download is let go before another starts: its row and its file are
         * removed.
         */
        public static void updateDownloadInfo(Context context, long downloadId, UpdateInfo.DownloadInfo info) {
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
            if (info.filePath != null) {
                new File(info.filePath).delete();
            }
        }

        /**
         * This build as the app's servers are told of it.
         */
        public static AppInfo getAppInfo() {
            ClientInfo clientInfo = ClientInfo.get();
            AppInfo appInfo = new AppInfo();
            appInfo.channel = clientInfo.getChannel();
            appInfo.packageName = clientInfo.getPkgName();
            appInfo.signatureMd5 = clientInfo.getSignatureMD5();
            appInfo.versionCode = clientInfo.getVersionCode();
            appInfo.versionName = clientInfo.getVersionName();
            appInfo.installerPackageName = clientInfo.getInstallerPackageName();
            return appInfo;
        }

        /**
         * Asks the server's "update" service whether a newer build is out; null when it can't be
         * reached or answers with an error. Not for the main thread.
         */
        public static UpdateResponse checkUpdate(Context context, UpdateRequest request) {
            return postJson(context, "update", request, UpdateResponse.class);
        }

        /**
         * False without the system's download manager, while it is turned off (a download the
         * user asked for then opens its settings page so it can be turned on), or while the apk of
         * size bytes would not fit on the external storage.
         */
        public static boolean canDownload(Context context, long size, boolean userAsked) {
            int state;
            try {
                state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS_PACKAGE);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (state >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                if (userAsked) {
                    context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + DOWNLOADS_PACKAGE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return false;
            }
            return Environment.getExternalStorageDirectory().getUsableSpace() > size;
        }

        /**
         * The download of the offered apk into the public downloads folder.
         */
        public static DownloadManager.Request buildDownloadInfo(Context context, UpdateInfo.ServerInfo info) {
            return new DownloadManager.Request(Uri.parse(info.downloadUrl))
                    .setTitle(info.getTitle())
                    .setMimeType("application/vnd.android.package-archive")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            context.getPackageName() + "_" + info.getVersionCode() + ".apk");
        }

        /**
         * The download the upgrade check starts by itself: it waits for an unmetered network
         * unless the upgrade is forced.
         */
        public static DownloadManager.Request buildAutoDownloadInfo(Context context, UpdateInfo.ServerInfo info) {
            return buildDownloadInfo(context, info).setAllowedOverMetered(info.isForceUpgrade());
        }

        /**
         * Hands the download to the system's download manager and keeps its id with the offered
         * version under "self_update_info", where the download-complete receiver looks for it.
         * source is 1 for the upgrade check and 2 for the upgrade dialog.
         */
        public static void startDownload(DownloadManager.Request request, int source, UpdateInfo.ServerInfo info) {
            Context context = ActivityThread.currentApplication();
            UpdateInfo updateInfo = UpdateInfo.parseJsonString(ConfigPreferences.getInstance().getString("self_update_info", null));
            if (updateInfo == null) {
                updateInfo = new UpdateInfo();
                updateInfo.setNotifyUpdate(true);
            }
            updateInfo.setSelfUpdate(info);
            updateInfo.downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            ConfigPreferences.getInstance().putString2("self_update_info", UpdateInfo.toJsonString(updateInfo));
        }

        /**
         * The device's apps that a launcher can start, which the home and clone lists offer.
         */
        public static List<PackageInfo> getPackageList(Context context) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = new ArrayList<>();
            for (PackageInfo info : pm.getInstalledPackages(0)) {
                if (pm.getLaunchIntentForPackage(info.packageName) != null) {
                    packages.add(info);
                }
            }
            return packages;
        }

        /**
         * Blurs the bitmap off the main thread and hands the result (null for a null bitmap) to
         * the callback on the main thread.
         */
        public static void blurAsync(final Bitmap bitmap, final BitmapLoader.BitmapCallback callback) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return ViewUtils.blur(bitmap);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    callback.onBitmapLoaded(result);
                }
            }.execute();
        }

        /**
         * Whether the SDK build may clone, start or remove the package: the apps its screens
         * offer.
         */
        public boolean isPackageAllowed(String packageName) {
            return Arrays.asList(DAApp.getInstance().getResources().getStringArray(R.array.concat_sdk_internal_packages))
                    .contains(packageName);
        }

        /**
         * Whether some user of the space holds a clone of the package.
         */
        public boolean isPackageInstalled(String packageName) {
            return PackageClient.getInstance(DAApp.getInstance()).isCloned(packageName);
        }

        /**
         * The device's package info of each app cloned for the app's user; clones whose app left
         * the device are left out.
         */
        public ArrayList<PackageInfo> getInstalledVirtualPackages() {
            DAApp app = DAApp.getInstance();
            String[] names = PackageClient.getInstance(app).getUserPackages(app.getMdServerFlag());
            ArrayList<PackageInfo> packages = new ArrayList<>();
            for (String name : names != null ? names : new String[0]) {
                try {
                    packages.add(app.getPackageManager().getPackageInfo(name, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return packages;
        }

        /**
         * Removes the clone from the app's user and marks its install record deleted.
         */
        public void deletePackage(Context context, String packageName) {
            AppInstallManager.getInstance().uninstall(packageName, DAApp.getInstance().getMdServerFlag());
        }

        /**
         * The processes running for the app's user, as the cleaner lists them.
         */
        public ArrayList<DAProcessInfo> getCleanList(Context context) {
            List<DAProcessInfo> processes = ProcessClient.getInstance(context)
                    .getProcessInfoList(DAApp.getInstance().getMdServerFlag(), 1);
            return processes != null ? new ArrayList<>(processes) : new ArrayList<DAProcessInfo>();
        }

        /**
         * "package:state" for each clone whose notification state was set (DANotificationManager's
         * states), as set_notification_state takes them; the clean white list's apps only when
         * ignoreWhiteList.
         */
        public ArrayList<String> getNotificationStates(Context context, boolean ignoreWhiteList) {
            Map<String, Integer> counters = StatisticsClient.getInstance(context)
                    .getCounters(DAApp.getInstance().getMdServerFlag(), false);
            Set<String> whiteList = ConfigPreferences.getInstance().getStringSetWithDefault("clean_parallel_space_white_list");
            ArrayList<String> states = new ArrayList<>();
            if (counters != null) {
                for (Map.Entry<String, Integer> entry : counters.entrySet()) {
                    if (ignoreWhiteList || !whiteList.contains(entry.getKey())) {
                        states.add(entry.getKey() + ":" + entry.getValue());
                    }
                }
            }
            return states;
        }

        private static <T> T postJson(Context context, String service, Object request, Class<T> responseClass) {
            try {
                byte[] data = post(ConfigStore.getUrl(context, service), JSON.toJSONString(request).getBytes("UTF-8"));
                return data == null ? null : JSON.parseObject(new String(data, "UTF-8"), responseClass);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Posts the body as JSON and returns the answer's body; null when the server can't be
         * reached or answers with an error. Not for the main thread.
         */
        public static byte[] post(String url, byte[] body) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return read(in);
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

        /**
         * A uri is kept only with a scheme; one without (or none at all) gives null.
         */
        public static Uri checkUri(Uri uri) {
            return uri != null && uri.getScheme() != null ? uri.normalizeScheme() : null;
        }

        /**
         * The clone and incognito install screen shows one page when the setting says so.
         */
        public static boolean isSinglePageMode() {
            return ConfigPreferences.getInstance().getBooleanWithDefault("single_page_mode");
        }

        /**
         * A non-zero frozen state marks the app as frozen; none means it is not.
         */
        public static boolean isFrozen(Integer frozenState) {
            return frozenState != null && frozenState != 0;
        }

        /**
         * Whether one of the permissions is denied and the system no longer offers its dialog
         * (the user chose not to be asked again).
         */
        public static boolean isPermanentlyDenied(Activity activity, String[] permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED
                        && !activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Remembers the permissions of a request the user denied, so the next request goes to the
         * settings page.
         */
        public static void savePermanentlyDenied(Context context, String[] permissions, int[] grantResults) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_DENIED, Context.MODE_PRIVATE).edit();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    editor.putBoolean(permissions[i], true);
                }
            }
            editor.apply();
        }

        public static void handlePermanentlyDenied(Activity activity, String[] permissions, int[] grantResults) {
            savePermanentlyDenied(activity, permissions, grantResults);
        }

        /**
         * The settings page is opened for a permission that was remembered as denied and that the
         * system still won't ask for.
         */
        public static boolean shouldOpenSettings(Activity activity, String[] permissions) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_DENIED, Context.MODE_PRIVATE);
            for (String permission : permissions) {
                if (prefs.getBoolean(permission, false) && isPermanentlyDenied(activity, new String[]{permission})) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A text file at the given path, or null when it is missing or unreadable.
         */
        public static String readFile(String path) {
            byte[] data = read(new File(path));
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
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
     * SQL selections built from parts.
     */
    public static final class Selection {
        public static String and(String a, String b) {
            return AdPolicy.concatenateWhere(a, b);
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
