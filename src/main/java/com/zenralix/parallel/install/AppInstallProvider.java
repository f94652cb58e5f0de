/*
 * Stores app install records and install referrers in two SQLite tables of install.db and serves
 * them through the ContentProvider query, insert, update and delete calls. Each request URI is
 * matched to a table. A URI ending in a numeric id also limits the operation to that row. Changes
 * to the install table start AppInstallService, and changes are announced through the
 * ContentResolver so cursors returned by query can refresh. applyBatch runs all operations of a
 * batch in one database transaction and sends its notifications only after the transaction ends.
 */
package com.zenralix.parallel.install;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenralix.parallel.AdManager.AdPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppInstallProvider extends ContentProvider {
    /**
     * Base authority URI. InstallColumns and ReferrerColumns append "install" and "referrer" to it
     * to form the table URIs.
     */
    public static final Uri CONTENT_URI2 = Uri.parse(
            "content://com.vapp.aide.intl.appinstall");

    /**
     * Match codes. The *_ID codes match "install/#" and "referrer/#", where # is a numeric row id.
     */
    private static final int INSTALL = 1;
    private static final int INSTALL_ID = 2;
    private static final int REFERRER = 3;
    private static final int REFERRER_ID = 4;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.vapp.aide.intl.appinstall", "install", INSTALL);
        URI_MATCHER.addURI("com.vapp.aide.intl.appinstall", "install/#", INSTALL_ID);
        URI_MATCHER.addURI("com.vapp.aide.intl.appinstall", "referrer", REFERRER);
        URI_MATCHER.addURI("com.vapp.aide.intl.appinstall", "referrer/#", REFERRER_ID);
    }

    /**
     * Per-thread set of URIs that applyBatch notifies after its transaction ends. It is null on a
     * thread that is not inside applyBatch.
     */
    private final ThreadLocal<Set<Uri>> notifyUris = new ThreadLocal<Set<Uri>>();

    /**
     * Assigned in onCreate. Every data method calls it to open the database.
     */
    private SQLiteOpenHelper dbHelper = null;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            // An id URI such as .../install/7 adds "_id = 7" to the caller's selection and then
            // falls through into the collection case, which picks the table. A break here would
            // leave the builder without a table.
            case INSTALL_ID:
                String installIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(installIdWhere, selection);
            case INSTALL:
                qb.setTables("app_install");
                break;
            case REFERRER_ID:
                String referrerIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(referrerIdWhere, selection);
            case REFERRER:
                qb.setTables("app_referrer");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties the cursor to notifyChange calls that insert, update
        // and delete make on that URI.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only install URIs have a MIME type. Referrer and unknown URIs return null.
        String mime = null;

        switch (URI_MATCHER.match(uri)) {
            case INSTALL:
                mime = "vnd.android.cursor.dir/com.zenralix.parallel.install";
                break;
            case INSTALL_ID:
                mime = "vnd.android.cursor.item/com.zenralix.parallel.install";
                break;
        }

        return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Null values are rejected before the database is opened.
        if (initialValues == null) {
            throw new SQLException("ContentValues is not null " + uri);
        }

        Uri toUri = null;

        String pkg = initialValues.getAsString("package_name");

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId;
        // Only collection URIs are accepted. Inserting at an id URI throws
        // IllegalArgumentException.
        int uriType = URI_MATCHER.match(uri);

        switch (uriType) {
            case INSTALL:
                rowId = db.insert("app_install", null, initialValues);
                break;
            case REFERRER:
                rowId = db.insert("app_referrer", null, initialValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, for example a second row with the same
        // package_name, which the UNIQUE constraint forbids. In that case the method returns null
        // and nothing is notified.
        if (rowId > 0) {
            Context ctx = getContext();

            if (uriType == INSTALL && null != ctx) {
                // Only a new install row starts AppInstallService. Referrer rows do not.
                ctx.startService(new Intent(ctx, AppInstallService.class));
            }
            // Row 12 inserted at .../install gives .../install/12, which is returned and notified.
            toUri = ContentUris.withAppendedId(uri, rowId);
            if (null != ctx) {
                ctx.getContentResolver().notifyChange(toUri, null);
            }
        } else {
            Object[] args = new Object[1];
            args[0] = uri;
        }

        return toUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case INSTALL_ID:
                // Same id-then-fall-through pattern as in query. .../referrer/3 deletes only _id 3
                // within the caller's selection.
                String installIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(installIdWhere, selection);
            case INSTALL:
                count = db.delete("app_install", selection, selectionArgs);
                break;
            case REFERRER_ID:
                String referrerIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(referrerIdWhere, selection);
            case REFERRER:
                count = db.delete("app_referrer", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No service start and no notification when nothing was deleted.
        if (count != 0) {
            Context ctx = getContext();
            if ((uriType == INSTALL_ID || uriType == INSTALL) && ctx != null) {
                ctx.startService(new Intent(ctx, AppInstallService.class));
            }
            if (ctx != null) {
                // The request URI is notified, not a URI for each deleted row.
                ctx.getContentResolver().notifyChange(uri, null);
            }
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (values == null) {
            throw new SQLException("ContentValues is not null " + uri);
        }

        int count = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Unlike query and delete, an unknown URI here does not throw. count stays 0 and the
        // method falls through to the notification below.
        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case INSTALL_ID:
                String installIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(installIdWhere, selection);
            case INSTALL:
                count = db.update("app_install", values, selection, selectionArgs);
                break;
            case REFERRER_ID:
                String referrerIdWhere = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                selection = AdPolicy.concatenateWhere(referrerIdWhere, selection);
            case REFERRER:
                count = db.update("app_referrer", values, selection, selectionArgs);
                break;
            default:
                break;
        }

        Context ctx = getContext();
        // The service starts only when install rows actually changed. Referrer updates never start
        // it.
        if (count > 0 && (uriType == INSTALL_ID || uriType == INSTALL) && ctx != null) {
            ctx.startService(new Intent(ctx, AppInstallService.class));
        }

        // Notification is sent whatever count is, including 0 or an unmatched URI.
        if (ctx != null) {
            ctx.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    private Set<Uri> getNotifyUris() {
        return this.notifyUris.get();
    }

    private void setNotifyUris(Set<Uri> uris) {
        this.notifyUris.set(uris);
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // A fresh set per batch. super.applyBatch calls this provider's insert, update and delete
        // on this thread, so they run inside the transaction opened below.
        setNotifyUris(new HashSet<Uri>());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            // Reached only if every operation succeeded. An exception skips it, so endTransaction
            // rolls back the whole batch.
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            // The thread-local is cleared before notifying, so a later call on this thread does
            // not see this batch's set.
            Set<Uri> uris = getNotifyUris();
            setNotifyUris(null);
            for (Uri uri : uris) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Opens install.db at schema version 6. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade for an older version.
     */
    final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "install.db", null, 6);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // A new database is built directly in the version-6 layout, so these statements must
            // match what running every upgrade step produces.
            db.execSQL("DROP TABLE IF EXISTS app_install");
            db.execSQL("CREATE TABLE app_install(_id INTEGER primary key autoincrement, "
                    + "download_id INTEGER, vuid INTEGER, package_name TEXT NOT NULL UNIQUE, "
                    + "start_time BIGINT,icon_url TEXT,package_label TEXT,install_type INTEGER,install_status "
                    + "INTEGER,extras TEXT,deleted BOOLEAN NOT NULL DEFAULT 0," +
                    "file_path TEXT," +
                    "installed_time BIGINT NOT NULL DEFAULT 0)");
            // Creates app_referrer including click_url, equal to upgrade steps 5 and 6 combined.
            db.execSQL(ReferrerColumns.CREATE_SQL);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Version 1 is upgraded the same way as version 2
            if (oldV==1||oldV==2) oldV = 2;
            // Applies each step after oldV up to newV. Going from 3 to 6 runs steps 4, 5 and 6,
            // and a version-1 database, mapped to 2, runs steps 3 through 6.
            for (int v = oldV + 1; v <= newV; v++) {
                switch (v) {
                    case 3:
                        db.execSQL("ALTER TABLE app_install ADD COLUMN deleted BOOLEAN NOT NULL DEFAULT 0");
                        db.execSQL("ALTER TABLE app_install ADD COLUMN file_path TEXT");
                        break;
                    case 4:
                        db.execSQL("ALTER TABLE app_install ADD COLUMN installed_time BIGINT NOT NULL DEFAULT 0");
                        break;
                    case 5:
                        db.execSQL("CREATE TABLE app_referrer(_id INTEGER primary key autoincrement, " +
                                "package_name TEXT NOT NULL UNIQUE, " +
                                "install_referrer TEXT NOT NULL)");
                        break;
                    case 6:
                    	db.execSQL("ALTER TABLE app_referrer ADD COLUMN " + ReferrerColumns.CLICK_URL + " TEXT");
                    	break;
                    default:
                        // Any target above 6 has no step and aborts the upgrade.
                        throw new IllegalStateException("Don't know how to upgrade to " + v);
                }
            }
        }
    }

    public static final class InstallColumns implements BaseColumns {
        public static Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI2, "install");
    }

    public static final class ReferrerColumns implements BaseColumns {
        public static Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI2, "referrer");
        /**
         * Column name shared by CREATE_SQL and upgrade step 6, so both define the same column.
         */
        public static String CLICK_URL = "click_url";

        private static final String CREATE_SQL = "CREATE TABLE app_referrer(_id INTEGER primary key autoincrement, " +
                "package_name TEXT NOT NULL UNIQUE, install_referrer TEXT NOT NULL, "
                + ReferrerColumns.CLICK_URL + " TEXT )";
    }
}
