/*
 * Keeps a per-package table of download filters, with VendingDownloadFilter pre-registered for one
 * package. VendingDownloadFilter rewrites an app's insert values into ContentValues for the system
 * download provider, using column names resolved through the Reflection Downloads.Impl fields. It
 * also reports started and removed downloads to LocalActivityService. Its interceptDownload pulls
 * a package name from the download URI; when LocalPackageService finds that package on the system,
 * it deletes the download row shortly afterwards. updateContentValues does the typed copy of
 * single keys.
 */
package com.zenralix.doubleagent.client;

import Reflection.android.provider.Downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenralix.doubleagent.config.Configuration;
import android.support.v4.util.ArrayMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDownloadManager {
    public interface IDownloadFilter {
        void notifyDownloadRequest(ContentValues values, long downloadId, String packageName);

        ContentValues convertContentValues(ContentValues values, String packageName);

        void notifyDownloadRemoved(long... ids);

        boolean interceptDownload(Context context, ContentValues values, long id);

        void overrideQueryArgs(Object[] args, int selectionIndex, int selectionArgsIndex);
    }

    /**
     * Plain ArrayMap with no locking. registerDownloadFilter overwrites any filter already held
     * for the same package, and getDownloadFilter returns null for a package without one.
     */
    private static ArrayMap<String, IDownloadFilter> DOWNLOAD_FILTERS = new ArrayMap<>();

    static {
        DOWNLOAD_FILTERS.put("com.android.vending", new VendingDownloadFilter());
    }

    public static IDownloadFilter getDownloadFilter(String packageName) {
        return DOWNLOAD_FILTERS.get(packageName);
    }

    public static void registerDownloadFilter(String packageName, IDownloadFilter filter) {
        DOWNLOAD_FILTERS.put(packageName, filter);
    }

    public static class VendingDownloadFilter implements IDownloadFilter {
        /**
         * Lookbehind match that takes the text right after "packageName=" up to the next "&" or
         * the end, e.g. "...?packageName=a.b&v=1" yields "a.b".
         */
        Pattern urlPattern = Pattern.compile("(?<=packageName\\=)[^\\&]*");

        @Override
        public void notifyDownloadRequest(ContentValues values, long downloadId, String packageName) {
            try {
                String strUri = values.getAsString(Downloads.Impl.COLUMN_URI.get());
                // A negative id or an empty URI means there is nothing to report; any Throwable is
                // printed and dropped.
                if (downloadId >= 0 && !TextUtils.isEmpty(strUri)) {
                    LocalActivityService.getInstance().notifyDownloadStarted(downloadId, strUri, packageName);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public ContentValues convertContentValues(ContentValues values, String packageName) {
            // Returns null when the Downloads.Impl class could not be resolved, since every column
            // name below comes from it.
            if (Downloads.Impl.Class == null) {
                return null;
            }
            ContentValues systemContentValue = new ContentValues();
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_URI.get(), false);
            systemContentValue.put(Downloads.Impl.COLUMN_IS_PUBLIC_API.get(), true);
            systemContentValue.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE.get(), packageName);
            Object fileName = values.get(Downloads.Impl.COLUMN_FILE_NAME_HINT.get());
            // A String file-name hint routes the download to a file-URI destination and keeps the
            // hint. Anything else, including a missing hint, falls back to the purgeable cache
            // partition.
            if (fileName instanceof String) {
                systemContentValue.put(Downloads.Impl.COLUMN_DESTINATION.get(), Downloads.Impl.DESTINATION_FILE_URI.get());
                systemContentValue.put(Downloads.Impl.COLUMN_FILE_NAME_HINT.get(), (String) fileName);
            } else {
                systemContentValue.put(Downloads.Impl.COLUMN_DESTINATION.get(), Downloads.Impl.DESTINATION_CACHE_PARTITION_PURGEABLE.get());
            }
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_MEDIA_SCANNED.get(), true);
            // Copies every request-header key that starts with the insert prefix, keeping explicit
            // nulls; this step is skipped when the prefix field is absent.
            if (Downloads.Impl.RequestHeaders.INSERT_KEY_PREFIX != null) {
                String headPrefix = Downloads.Impl.RequestHeaders.INSERT_KEY_PREFIX.get();
                for (String k : values.keySet()) {
                    if (k.startsWith(headPrefix)) {
                        updateContentValues(systemContentValue, values, k, true);
                    }
                }
            }
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_TITLE.get(), false);
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_DESCRIPTION.get(), false);
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_MIME_TYPE.get(), false);
            systemContentValue.put(Downloads.Impl.COLUMN_VISIBILITY.get(), 2);
            // A missing allowed-network-types key is filled with -1 rather than left out; a
            // present key, even with a null value, is copied.
            if (values.containsKey(Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES.get())) {
                updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES.get(), true);
            } else {
                systemContentValue.put(Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES.get(), -1);
            }
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_ALLOW_ROAMING.get(), true);
            // "allow_metered" is copied only on SDK levels above 15.
            if (Build.VERSION.SDK_INT > 15)
                updateContentValues(systemContentValue, values, "allow_metered", true);
            updateContentValues(systemContentValue, values, Downloads.Impl.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI.get(), true);
            // The app's "cookiedata" value becomes a "Cookie:" request header; a null value gives
            // "Cookie:null" through string concatenation.
            if (values.containsKey("cookiedata")) {
                systemContentValue.put("http_header_Cookie", "Cookie:" + values.getAsString("cookiedata"));
            }
            // These two puts replace the visible-in-UI and visibility values set earlier, because
            // a later put on the same key wins. The result therefore ends visible in the downloads
            // UI with visibility 0.
            systemContentValue.put(Downloads.Impl.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI.get(), true);
            systemContentValue.put(Downloads.Impl.COLUMN_VISIBILITY.get(), 0);
            if (values.containsKey("referer")) {
                systemContentValue.put("http_header_Referer", "Referer:" + values.getAsString("referer"));
            }
            return systemContentValue;
        }

        @Override
        public void notifyDownloadRemoved(long... ids) {
            // A null varargs array is ignored; an empty one is still forwarded.
            if (ids == null)
                return;
            LocalActivityService.getInstance().notifyDownloadRemoved(ids);
        }

        @Override
        public void overrideQueryArgs(Object[] args, int selectionIndex, int selectionArgsIndex) {
            String selection = (String) args[selectionIndex];
            // Spaces are stripped before comparing, so "notificationclass = ?" also matches. Both
            // the selection and its args are then nulled, so the query is not filtered by
            // notification class.
            if (selection != null && TextUtils.equals("notificationclass=?", selection.replaceAll(" ", ""))) {
                args[selectionArgsIndex] = null;
                args[selectionIndex] = null;
            }
        }

        @Override
        public boolean interceptDownload(final Context context, ContentValues values, final long id) {
            try {
                // A null URI makes the matcher throw, which the catch below turns into a false
                // result.
                String strURI = values.getAsString(Downloads.Impl.COLUMN_URI.get());
                Matcher matcher = urlPattern.matcher(strURI);
                if (matcher.find()) {
                    final String packageName = matcher.group();
                    // The download is cancelled only when the extracted name is non-empty and
                    // LocalPackageService finds that package on the system.
                    if (!TextUtils.isEmpty(packageName)
                            && LocalPackageService.getInstance().getApplicationInfoFromSystem(packageName) != null) {
                        // Posts to the main looper with a 200 ms delay and returns true at once,
                        // so the row deletion and the auto-cancel callback happen after the caller
                        // has its answer.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.getContentResolver().delete(ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI.get(), id), null, null);
                                try {
                                    // The download manager hears of the auto-cancel only when
                                    // Configuration.MANAGE_ALL_UI_CALLBACK is set; the row is
                                    // deleted either way.
                                    if (Configuration.MANAGE_ALL_UI_CALLBACK) {
                                        LocalDAServiceManager.getInstance().getDownloadManager().onMobileAppDownloadAutoCancel(packageName);
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                        return true;
                    }
                }
            } catch (Exception ignore) {
            }
            return false;
        }

    }

    /**
     * Copies one key with its exact boxed type; values of any other type are dropped. A key
     * present with a null value is copied as null only when nullAllowed is true, and an absent key
     * is never written. For example, {title: null} with nullAllowed false leaves the target
     * without a title.
     */
    private static void updateContentValues(ContentValues toValues, ContentValues fromValues, String key, boolean nullAllowed) {
        Object value = fromValues.get(key);
        if (value != null) {
            if (value instanceof String) {
                toValues.put(key, (String) value);
            } else if (value instanceof Integer) {
                toValues.put(key, (Integer) value);
            } else if (value instanceof Boolean) {
                toValues.put(key, (Boolean) value);
            } else if (value instanceof Long) {
                toValues.put(key, (Long) value);
            } else if (value instanceof Byte) {
                toValues.put(key, (Byte) value);
            } else if (value instanceof Short) {
                toValues.put(key, (Short) value);
            } else if (value instanceof byte[]) {
                toValues.put(key, (byte[]) value);
            } else if (value instanceof Float) {
                toValues.put(key, (Float) value);
            } else if (value instanceof Double) {
                toValues.put(key, (Double) value);
            }
        } else if (nullAllowed && fromValues.containsKey(key)) {
            toValues.putNull(key);
        }
    }
}
