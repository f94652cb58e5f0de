/*
 * Intercepts Binder calls an app makes to the downloads content provider so that each call runs
 * under the core package while the app's own package is remembered per thread. Each handler is a
 * callingPackageHandler whose beforeInvoke records the caller, rewrites the calling-package
 * argument and maps all_downloads URIs to my_downloads, then hands off to a processBeforeInvoke
 * that rewrites ContentValues (notification package and file paths). The afterInvoke steps report
 * inserts and removals to the local download manager and the download filter. Query results are
 * copied into a DownloadCursor that hides rows recorded for other packages.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.provider.Downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalDAServiceManager;
import com.zenralix.doubleagent.client.LocalDownloadManager;
import com.zenralix.doubleagent.service.DADownloadRequest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDownloadProviderHook extends IExternalContentProviderHook {

    public IDownloadProviderHook(Context context, IInterface hookedInterface) {
        super(context, hookedInterface);
    }


    @Override
    protected void registerMethodHooks() {
        // From JELLY_BEAN_MR2 the provider methods take the calling package as argument 0, so
        // every other index shifts up by one compared with the else branch. Constructor argument
        // orders differ per handler: for example, update takes (callingPkg, values, minCount, url,
        // selectionArgs) and query takes (callingPkg, url, minCount, selection, selectionArgs).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandlers.put("bulkInsert", new bulkInsert(0, 1, 2, 3));
            mHandlers.put("update", new update(0, 2, 5, 1, 4));
            mHandlers.put("insert", new insert(0, 1, 2, 3));
            mHandlers.put("delete", new delete(0, 4, 1, 3));
            mHandlers.put("query", new query(0, 1, 5, 3, 4));
            mHandlers.put("openFile", new openFile(0, 3, 1));
            mHandlers.put("openAssetFile", new openFile(0, 3, 1));
            mHandlers.put("openTypedAssetFile", new openFile(0, 4, 1));
            // canonicalize and uncanonicalize reuse openFile only for its calling-package and URI
            // rewriting, since openFile adds no behaviour of its own.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandlers.put("canonicalize", new openFile(0, 2, 1));
                mHandlers.put("uncanonicalize", new openFile(0, 2, 1));
            }
        } else {
            mHandlers.put("bulkInsert", new bulkInsert(-1, 0, 1, 2));
            mHandlers.put("update", new update(-1, 1, 4, 0, 3));
            mHandlers.put("insert", new insert(-1, 0, 1, 2));
            mHandlers.put("delete", new delete(-1, 3, 0, 2));
            mHandlers.put("query", new query(-1, 0, 4, 2, 3));
            mHandlers.put("openFile", new openFile(-1, 2, 0));
            mHandlers.put("openAssetFile", new openFile(-1, 2, 0));
            mHandlers.put("openTypedAssetFile", new openFile(-1, 3, 0));
        }
        // getType is registered the same way on every SDK level: it has no calling-package
        // argument (-1), the URI is argument 0 and at least one argument is required.
        mHandlers.put("getType", new callingPackageHandler(-1, 0, 1));
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }


    /**
     * Only file: URIs are touched. Their path goes through IOUtils.resolvePath, and a new URI is
     * built only when the resolved path differs. Null, content: or unchanged URIs come back as the
     * same object.
     */
    private static Uri redirectUriIfNeeded(Uri uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                String path = uri.getPath();
                if (path != null) {
                    String targetPath = IOUtils.resolvePath(path);
                    if (!TextUtils.equals(path, targetPath)) {
                        File targetFile = new File(targetPath);
                        uri = Uri.fromFile(targetFile);
                    }
                }
            }
        }
        return uri;
    }


    /**
     * Works on a copy and reads from the original, so the set being iterated is never modified. If
     * anything throws, the caller gets the original values back unchanged.
     */
    private static ContentValues modifyContentValuesIdNeeded(Context context, ContentValues values) {
        ContentValues result = values;
        try {
            ContentValues copy = new ContentValues(values);
            // The notification package is replaced only when the caller supplied one, pointing it
            // at the core package.
            if (copy.containsKey("notificationpackage")) {
                copy.put("notificationpackage", DAClient.getCorePackage());
            }
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                String key = entry.getKey();
                Object rawValue = entry.getValue();
                if (rawValue == null)
                    continue;
                if (rawValue instanceof String) {
                    String strValue = (String) rawValue;
                    // Any String value that begins with the file scheme name is parsed as a URI
                    // and replaced by its redirected form, e.g. a destination hint holding a file:
                    // path.
                    if (strValue.startsWith(ContentResolver.SCHEME_FILE)) {
                        Uri fileUri = Uri.parse(strValue);
                        Uri targetUri = redirectUriIfNeeded(fileUri);
                        String targetValue = targetUri.toString();
                        copy.put(key, targetValue);
                    }
                }
            }
            result = copy;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * All or nothing: {"12","34"} gives [12, 34], but {"12","x"} gives null because one parse
     * failure drops the whole result. A null input gives null, and an empty array gives an empty
     * long[].
     */
    private static long[] convertStringArrayToLongArray(String[] args) {
        if (args != null) {
            long[] ids = new long[args.length];
            try {
                for (int i = 0; i < ids.length; ++i) {
                    ids[i] = Long.parseLong(args[i]);
                }
            } catch (Throwable t) {
                ids = null;
            }
            if (ids != null) {
                return ids;
            }
        }
        return null;
    }

    /**
     * Handles update, which the provider also uses for soft deletes. When the new values mark rows
     * as deleted, the removal is reported to the caller's download filter.
     */
    static class update extends callingPackageHandler {

        int selectionArgsIndex;
        int contenValueIndex;

        public update(int callingPackageIndex, int contentValueIndex, int minCount, int urlIndex, int selectionArgIndex) {
            super(callingPackageIndex, urlIndex, minCount);
            this.contenValueIndex = contentValueIndex;
            this.selectionArgsIndex = selectionArgIndex;
        }


        @Override
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            if (contenValueIndex >= 0 && args[contenValueIndex] instanceof ContentValues) {
                ContentValues contentValues = (ContentValues) args[contenValueIndex];
                args[contenValueIndex] = modifyContentValuesIdNeeded(context, contentValues);
            }
            return super.processBeforeInvoke(receiver, method, args, context, callingPackage);
        }


        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object rawResult, Context context) {
            // Only a positive Integer row count counts as success; zero rows updated reports
            // nothing.
            if (rawResult instanceof Integer && args != null && args.length >= minLength && ((Integer) rawResult) > 0) {
                String callingPackage = callingPkgName.get();
                // The do/while(false) block is a breakable block, so that any failed precondition
                // skips straight to the super call.
                do {
                    if (callingPackage == null || contenValueIndex < 0
                            || !(args[contenValueIndex] instanceof ContentValues)
                            || urlIndex < 0 || !(args[urlIndex] instanceof Uri)) {
                        break;
                    }
                    LocalDownloadManager.IDownloadFilter IDownloadFilter = LocalDownloadManager.getDownloadFilter(callingPackage);
                    if (IDownloadFilter != null) {
                        boolean hasDownloadId = false;
                        Uri uri = (Uri) args[urlIndex];
                        Object rawStatus = ((ContentValues) args[contenValueIndex]).get(Downloads.Impl.COLUMN_DELETED.get());
                        if (rawStatus instanceof Integer && (Integer) rawStatus == 1) {
                            try {
                                long id = Long.parseLong(uri.getLastPathSegment());
                                if (id > 0) {
                                    IDownloadFilter.notifyDownloadRemoved(id);
                                    hasDownloadId = true;
                                }
                            } catch (Exception e) {
                            }

                            // This falls back to the selection arguments only when the URI carried
                            // no positive id; the argument strings must all parse as ids.
                            if (!hasDownloadId && selectionArgsIndex > 0 && args[selectionArgsIndex] instanceof String[]) {
                                long[] ids = convertStringArrayToLongArray((String[]) args[selectionArgsIndex]);
                                if (ids != null && ids.length > 0) {
                                    IDownloadFilter.notifyDownloadRemoved(ids);
                                }
                            }
                        }
                    }
                } while (false);
            }
            return super.afterInvoke(receiver, method, args, rawResult, context);
        }
    }

    /**
     * Reports rows removed by delete to the caller's download filter, using the same
     * id-from-URI-then-selection-args order as update.
     */
    static class delete extends callingPackageHandler {

        int selectionArgsIndex;

        public delete(int callingPackageIndex, int minCount, int urlIndex, int selectionArgIndex) {
            super(callingPackageIndex, urlIndex, minCount);
            this.selectionArgsIndex = selectionArgIndex;
        }


        @Override
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            return super.processBeforeInvoke(receiver, method, args, context, callingPackage);
        }


        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object rawResult, Context context) {
            if (rawResult instanceof Integer && args != null && args.length >= minLength && ((Integer) rawResult).intValue() > 0) {
                String callingPackage = callingPkgName.get();
                do {
                    if (callingPackage == null || urlIndex < 0 || !(args[urlIndex] instanceof Uri))
                        break;
                    LocalDownloadManager.IDownloadFilter IDownloadFilter = LocalDownloadManager.getDownloadFilter(callingPackage);
                    if (IDownloadFilter != null) {
                        Uri uri = (Uri) args[urlIndex];
                        boolean needCheckArgs = false;
                        try {
                            // A collection URI such as .../my_downloads has a non-numeric last
                            // segment, so parseLong throws and the selection arguments are tried
                            // instead.
                            long id = Long.parseLong(uri.getLastPathSegment());
                            if (id > 0) {
                                IDownloadFilter.notifyDownloadRemoved(id);
                            } else {
                                needCheckArgs = true;
                            }
                        } catch (Exception e) {
                            needCheckArgs = true;
                        }
                        if (needCheckArgs && selectionArgsIndex > 0
                                && args[selectionArgsIndex] instanceof String[]) {
                            long[] ids = convertStringArrayToLongArray((String[]) args[selectionArgsIndex]);
                            if (ids != null && ids.length > 0) {
                                IDownloadFilter.notifyDownloadRemoved(ids);
                            }
                        }
                    }
                } while (false);
            }
            return super.afterInvoke(receiver, method, args, rawResult, context);
        }
    }

    /**
     * Handles insert. The caller's original notification fields are kept in a per-thread
     * DADownloadRequest between beforeInvoke and afterInvoke, and the new download is registered
     * with the download manager service once the provider returns its id.
     */
    static class insert extends callingPackageHandler {

        ThreadLocal<DADownloadRequest> daDownloadRequest;
        int contenValueIndex;

        public insert(int callingPackageIndex, int urlIndex, int contentValueIndex, int minCount) {
            super(callingPackageIndex, urlIndex, minCount);
            this.contenValueIndex = contentValueIndex;
            daDownloadRequest = new ThreadLocal<>();
        }

        @Override
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            // Clears any request left on this thread by an earlier call.
            daDownloadRequest.set(null);

            if (contenValueIndex >= 0 && args[contenValueIndex] instanceof ContentValues) {
                ContentValues contentValues = (ContentValues) args[contenValueIndex];
                // This must run before modifyContentValuesIdNeeded, which overwrites
                // notificationpackage with the core package, so the recorded request keeps the
                // app's own value.
                initDownloadInfo(contentValues);
                contentValues = modifyContentValuesIdNeeded(context, contentValues);
                LocalDownloadManager.IDownloadFilter IDownloadFilter = LocalDownloadManager.getDownloadFilter(callingPackage);
                if (IDownloadFilter != null) {
                    contentValues = IDownloadFilter.convertContentValues(contentValues, DAClient.getCorePackage());
                    // A null from the filter means the insert is refused. The real provider is
                    // bypassed and the caller receives a download URI with id -1.
                    if (contentValues == null) {
                        setFakedResult(Uri.parse("content://downloads/my_downloads/-1"));
                        return true;
                    }
                }
                args[contenValueIndex] = contentValues;
            }


            return super.processBeforeInvoke(receiver, method, args, context, callingPackage);
        }


        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object rawResult, Context context) {
            // The checks here match the ones in processBeforeInvoke that ran initDownloadInfo, so
            // notifyDownloadInsert finds a request on this thread.
            String callingPackage = callingPkgName.get();
            do {
                if (!(rawResult instanceof Uri) || callingPackage == null || contenValueIndex < 0
                        || !(args[contenValueIndex] instanceof ContentValues))
                    break;
                LocalDownloadManager.IDownloadFilter IDownloadFilter = LocalDownloadManager.getDownloadFilter(callingPackage);
                if (IDownloadFilter != null) {
                    ContentValues contentValues = ((ContentValues) args[contenValueIndex]);
                    Uri uri = (Uri) rawResult;
                    // Expects the provider's result URI to end in the numeric download id.
                    long id = Long.parseLong(uri.getLastPathSegment());
                    // When the filter intercepts the download, neither the download manager
                    // service nor the filter's request listener is told about it.
                    if (!IDownloadFilter.interceptDownload(context, contentValues, id)) {
                        notifyDownloadInsert(id);
                        IDownloadFilter.notifyDownloadRequest(contentValues, id, callingPackage);
                    }
                }
            } while (false);
            return super.afterInvoke(receiver, method, args, rawResult, context);
        }

        private void initDownloadInfo(ContentValues contentValues) {
            DADownloadRequest info = new DADownloadRequest();
            // callingPkgName was set by beforeInvoke before processBeforeInvoke ran, so this is
            // the app's package and not the core package.
            info.packageName = callingPkgName.get();

            if (contentValues.containsKey("notificationclass")) {
                info.notificationClass = contentValues.getAsString("notificationclass");
            }

            if (contentValues.containsKey("notificationpackage")) {
                info.notificationPkg = contentValues.getAsString("notificationpackage");
            }

            if (contentValues.containsKey("notificationextras")) {
                info.notificationextras = contentValues.getAsString("notificationextras");
            }

            daDownloadRequest.set(info);
        }

        /**
         * Completes the request saved by initDownloadInfo with the provider-assigned id and
         * enqueues it under the app's virtual uid. A RemoteException is only printed, so the
         * insert still returns normally.
         */
        private void notifyDownloadInsert(long id) {
            DADownloadRequest info = daDownloadRequest.get();
            info.id = id;
            try {
                LocalDAServiceManager.getInstance().getDownloadManager().enqueue(DAClient.getVUid(), info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same ContentValues rewriting as insert to every element of the array, replacing
     * the elements in place in the caller's argument. No download tracking is done.
     */
    static class bulkInsert extends callingPackageHandler {

        int contenValueIndex;

        public bulkInsert(int callingPackageIndex, int urlIndex, int contentValueIndex, int minCount) {
            super(callingPackageIndex, urlIndex, minCount);
            this.contenValueIndex = contentValueIndex;
        }


        @Override
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            if (contenValueIndex >= 0 && args[contenValueIndex] instanceof ContentValues[]) {
                ContentValues[] contentValues = (ContentValues[]) args[contenValueIndex];
                for (int i = 0; i < contentValues.length; ++i) {
                    contentValues[i] = modifyContentValuesIdNeeded(context, contentValues[i]);
                }
            }
            return super.processBeforeInvoke(receiver, method, args, context, callingPackage);
        }
    }

    /**
     * Handles query. The caller's selection is captured before the filter may override it, and the
     * returned cursor is filtered against per-download records fetched from the download manager
     * service.
     */
    static class query extends callingPackageHandler {

        int selectionIndex = -1;
        int selectionArgsIndex = -1;
        ThreadLocal<QueryArgs> queryArgsThreadLocal;
        /**
         * Config version last received from the service; 0 means nothing has been fetched yet.
         */
        int version = 0;
        /**
         * Maps download id to its recorded request. It is replaced as a whole when a newer config
         * arrives, never edited in place.
         */
        Map<Long, DADownloadRequest> userRequestMap;

        public query(int callingPackageIndex, int urlIndex, int minCount, int selectionIndex, int selectionArgsIndex) {
            super(callingPackageIndex, urlIndex, minCount);
            this.selectionIndex = selectionIndex;
            this.selectionArgsIndex = selectionArgsIndex;
            this.queryArgsThreadLocal = new ThreadLocal<>();
            userRequestMap = new HashMap<>();
        }

        @Override
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            // The snapshot is taken before overrideQueryArgs can change the arguments, so
            // filterResult judges rows by what the app actually asked for.
            QueryArgs queryArgs = QueryArgs.buildQueryArgs(args, selectionIndex, selectionArgsIndex);
            queryArgsThreadLocal.set(queryArgs);

            if (args != null && selectionArgsIndex >= 0
                    && args[selectionIndex] instanceof String
                    && selectionArgsIndex >= 0) {
                String callingPackage1 = callingPkgName.get();
                if (callingPackage1 != null) {
                    LocalDownloadManager.IDownloadFilter IDownloadFilter = LocalDownloadManager.getDownloadFilter(callingPackage1);
                    if (IDownloadFilter != null) {
                        IDownloadFilter.overrideQueryArgs(args, selectionIndex, selectionArgsIndex);
                    }
                }
            }

            return super.processBeforeInvoke(receiver, method, args, context, callingPackage);
        }


        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object rawResult, Context context) {
            if (rawResult instanceof Cursor) {
                rawResult = filterResult((Cursor) rawResult);
            }
            return super.afterInvoke(receiver, method, args, rawResult, context);
        }

        /**
         * Asks the service for a config newer than version. For example, with version 0 and a
         * reply of 3 plus a list, the map is rebuilt keyed by id and version becomes 3. A later
         * reply of 3 leaves the map as it is.
         */
        private void updateDownloadInfos() {
            try {
                List<DADownloadRequest> requestList = new ArrayList<>();
                int ver = LocalDAServiceManager.getInstance()
                        .getDownloadManager()
                        .getDownloadConfig(DAClient.getVUid(), version, requestList);
                if (ver > version) {
                    Map<Long, DADownloadRequest> downloadRequestMap = new HashMap<>();
                    for (DADownloadRequest request : requestList) {
                        downloadRequestMap.put(request.id, request);
                    }
                    userRequestMap = downloadRequestMap;
                }
                version = ver;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Drops rows of downloads that belong to another package (or another notification class when filtered by it).
        private Cursor filterResult(Cursor cursor) {
            QueryArgs queryArgs = queryArgsThreadLocal.get();
            String callingPackage = callingPkgName.get();

            do {
                if (queryArgs == null || callingPackage == null) {
                    break;
                }
                String filterNotificationClass = null;
                // A selection of exactly notificationclass=?, ignoring spaces (so
                // "notificationclass = ?" also matches), makes the first argument an extra filter
                // on the recorded notification class.
                if (!TextUtils.isEmpty(queryArgs.selection)
                        && TextUtils.equals(
                        "notificationclass=?", queryArgs.selection.replaceAll(" ", ""))
                        && queryArgs.selectionArgs != null
                        && queryArgs.selectionArgs.length > 0) {
                    filterNotificationClass = queryArgs.selectionArgs[0];
                }
                int totalCount = cursor.getCount();
                // Filtering needs at least one row and an _id column. Otherwise the provider's
                // cursor is returned untouched.
                if (totalCount > 0) {
                    boolean hasId = false;
                    int columnCount = cursor.getColumnCount();
                    int index = -1;
                    List<String> columnNames = new ArrayList<>();
                    for (int i = 0; i < columnCount; ++i) {
                        String columnName = cursor.getColumnName(i);
                        if (TextUtils.equals("_id", columnName)) {
                            index = i;
                            hasId = true;
                        }
                        columnNames.add(columnName);
                    }
                    if (hasId) {
                        String[] columnNamesArray = columnNames.toArray(new String[columnNames.size()]);
                        updateDownloadInfos();
                        DownloadCursor filteredCursor = new DownloadCursor(columnNamesArray, totalCount, cursor);

                            // Relies on the freshly returned cursor being positioned before its
                            // first row.
                            while (cursor.moveToNext()) {
                                long id = cursor.getLong(index);
                                DADownloadRequest info = null;
                                synchronized (userRequestMap) {
                                    info = userRequestMap.get(id);
                                }
                                // Rows with no recorded request are kept. A recorded row is
                                // dropped if it belongs to another package, or if a class filter
                                // is set and the recorded class differs. For example, a record for
                                // package a is hidden from caller b.
                                if (info != null
                                        && (!TextUtils.equals(info.packageName, callingPackage)
                                        || !(TextUtils.isEmpty(filterNotificationClass)
                                        || TextUtils.equals(info.notificationClass, filterNotificationClass)))) {
                                    continue;
                                }

                                // Each value is copied under its reported type, so integers,
                                // floats, strings, blobs and nulls keep their types in the copy.
                                MatrixCursor.RowBuilder rowBuilder = filteredCursor.newRow();
                                for (int i = 0; i < columnNames.size(); ++i) {
                                    int type = cursor.getType(i);
                                    switch (type) {
                                        case Cursor.FIELD_TYPE_NULL:
                                            rowBuilder.add(null);
                                            break;
                                        case Cursor.FIELD_TYPE_INTEGER:
                                            rowBuilder.add(cursor.getLong(i));
                                            break;
                                        case Cursor.FIELD_TYPE_FLOAT:
                                            rowBuilder.add(cursor.getFloat(i));
                                            break;
                                        case Cursor.FIELD_TYPE_STRING:
                                            rowBuilder.add(cursor.getString(i));
                                            break;
                                        case Cursor.FIELD_TYPE_BLOB:
                                            rowBuilder.add(cursor.getBlob(i));
                                            break;
                                    }
                                }
                            }
                        // Both cursors are rewound to before the first row, so the caller can
                        // iterate from the start.
                        cursor.moveToPosition(-1);
                        filteredCursor.moveToPosition(-1);
                        Object[] counts = {filteredCursor.getCount(), cursor.getCount()};
                        return filteredCursor;
                    }
                }
            } while (false);
            return cursor;
        }
    }

    /**
     * MatrixCursor copy that keeps the provider's cursor as a delegate. Observer registration and
     * close are forwarded to it, so change notifications from the provider still reach the app and
     * closing the copy releases the original.
     */
    static class DownloadCursor extends MatrixCursor {
        Cursor delegate;

        public DownloadCursor(String[] columnNames, int initialCapacity) {
            super(columnNames, initialCapacity);

        }

        public DownloadCursor(String[] columnNames) {
            super(columnNames);
        }

        public DownloadCursor(String[] columnNames, Cursor cursor) {
            this(columnNames);
            this.delegate = cursor;
        }

        public DownloadCursor(String[] columnNames, int initialCapacity, Cursor cursor) {
            this(columnNames, initialCapacity);
            this.delegate = cursor;
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            super.registerContentObserver(observer);
            if (delegate != null) {
                delegate.registerContentObserver(observer);
            }
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            super.unregisterContentObserver(observer);
            if (delegate != null) {
                delegate.unregisterContentObserver(observer);
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (delegate != null) {
                delegate.registerDataSetObserver(observer);
            }

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (delegate != null) {
                delegate.unregisterDataSetObserver(observer);
            }

        }

        @Override
        public void close() {
            super.close();
            if (delegate != null) {
                delegate.close();
                // Clearing the delegate after closing it makes a second close() leave the original
                // alone.
                delegate = null;
            }
        }
    }

    /**
     * Base handler for every download-provider method registered here. It records the caller's
     * package in a per-thread slot that the subclasses read in processBeforeInvoke and
     * afterInvoke, which relies on both running on the calling thread.
     */
    static class callingPackageHandler extends HookedMethodHandler {

        int urlIndex;
        int callingPkgIndex;
        /**
         * Calls with fewer arguments than this skip all rewriting, and the caller is left as null.
         */
        int minLength;
        ThreadLocal<String> callingPkgName;


        public callingPackageHandler(int callingPackageIndex, int urlIndex, int minCount) {
            callingPkgIndex = callingPackageIndex;
            minLength = minCount;
            this.urlIndex = urlIndex;
            callingPkgName = new ThreadLocal<>();
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            // Cleared first so that a short call cannot leave a package from an earlier call on
            // this thread.
            callingPkgName.set(null);
            boolean bypass = super.beforeInvoke(receiver, method, args, context);
            if (args != null && args.length >= minLength) {
                String callingPackage = null;
                if (callingPkgIndex >= 0 && args[callingPkgIndex] instanceof String) {
                    callingPackage = (String) args[callingPkgIndex];
                    args[callingPkgIndex] = DAClient.getCorePackage();
                }
                // When there is no calling-package argument (index -1, as for getType or before
                // JELLY_BEAN_MR2) or it is empty, the app's init package stands in.
                if (TextUtils.isEmpty(callingPackage)) {
                    callingPackage = DAClient.getInitPackage();
                }
                callingPkgName.set(callingPackage);
                if (urlIndex >= 0 && args[urlIndex] != null && args[urlIndex] instanceof Uri) {
                    Uri uri = (Uri)args[urlIndex];
                    // Restrict all_downloads access to the caller's own downloads
                    if (uri != null
                            && TextUtils.equals(uri.getScheme(), "content")
                            && TextUtils.equals(uri.getAuthority(), "downloads")
                            && uri.getPath() != null
                            && uri.getPath().startsWith("/all_downloads")) {
                        String targetPath = uri.getPath().replace("all_downloads", "my_downloads");
                        uri = Uri.parse(String.format("content://downloads" + targetPath));
                        args[urlIndex] = uri;
                    }

                }
                // When the argument checks pass, the subclass decision replaces the bypass value
                // returned by the superclass.
                bypass = processBeforeInvoke(receiver, method, args, context, callingPackage);
            }
            return bypass;
        }

        /**
         * Default for handlers with nothing extra to do; returning false lets the real provider
         * method run.
         */
        protected boolean processBeforeInvoke(Object receiver, Method method, Object[] args, Context context, String callingPackage) {
            return false;
        }
    }

    /**
     * Adds no behaviour of its own; it exists for the calling-package and URI rewriting it
     * inherits.
     */
    static class openFile extends callingPackageHandler {

        public openFile(int callingPackageIndex, int minCount, int urlIndex) {
            super(callingPackageIndex, urlIndex, minCount);
        }
    }

    static class QueryArgs {
        public String selection;
        public String[] selectionArgs;

        private QueryArgs() {
        }

        /**
         * The selection is kept only when both indices are valid and the argument types match. The
         * selection arguments are copied, so the snapshot keeps the caller's strings even if the
         * argument array is later changed in place. An empty array is stored as null.
         */
        public static QueryArgs buildQueryArgs(Object[] args, int selectionIndex, int selectionArgsIndex) {
            String selection = null;
            String[] selectionArgs = null;
            if (args != null && selectionIndex >= 0 && selectionArgsIndex >= 0) {
                if (args[selectionIndex] instanceof String) {
                    selection = (String) args[selectionIndex];
                }
                if (args[selectionArgsIndex] instanceof String[]) {
                    selectionArgs = (String[]) args[selectionArgsIndex];
                }
            }
            QueryArgs result = new QueryArgs();
            result.selection = selection;
            if (selectionArgs != null && selectionArgs.length > 0) {
                result.selectionArgs = new String[selectionArgs.length];
                System.arraycopy(selectionArgs, 0, result.selectionArgs, 0, selectionArgs.length);
            }
            return result;
        }
    }
}
