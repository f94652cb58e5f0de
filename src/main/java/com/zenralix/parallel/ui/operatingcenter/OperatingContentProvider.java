/*
 * Stores operating messages in a single SQLite table and exposes them through a content provider
 * with two URI forms: the whole message collection and one row by _id. Query, delete and update on
 * the id form add an "_id = n" condition to the caller's selection, while insert only accepts the
 * collection form. Each successful write reports a change for its URI, but during applyBatch these
 * reports are collected per thread and sent only after the shared transaction commits. The
 * database is opened lazily through the nested helper, which creates the table schema on first
 * use.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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

public class OperatingContentProvider extends ContentProvider {
  public static final String AUTHORITY = "com.vapp.aide.intl.operating";
  public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
  /**
   * Maps "message" to MESSAGE and "message/<number>" to MESSAGE_ID; any other URI matches nothing
   * and is rejected or ignored by the methods below.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  private static final int MESSAGE = 1;
  private static final int MESSAGE_ID = 2;

  static {
    URI_MATCHER.addURI(AUTHORITY, "message", MESSAGE);
    URI_MATCHER.addURI(AUTHORITY, "message/#", MESSAGE_ID);
  }

  private DatabaseHelper dbHelper = null;
  // URIs to notify once the current thread's batch has finished
  private final ThreadLocal<Set<Uri>> notifyUris = new ThreadLocal<>();

  @Override
  public boolean onCreate() {
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public String getType(Uri uri) {
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        // MESSAGE is the collection form, so it returns the dir type; MESSAGE_ID returns the
        // single-item type.
        return "vnd.android.cursor.dir/com.zenralix.parallel.operating";
      case MESSAGE_ID:
        return "vnd.android.cursor.item/com.zenralix.parallel.operating";
      default:
        return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String effectiveSelection = selection;

    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        break;
      case MESSAGE_ID:
        effectiveSelection = AdPolicy.concatenateWhere(
            MessageColumns._ID + " = " + ContentUris.parseId(uri), effectiveSelection);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
    sqLiteQueryBuilder.setTables("operating_message");
    Cursor c = sqLiteQueryBuilder
        .query(dbHelper.getReadableDatabase(), projection, effectiveSelection, selectionArgs, null,
            null, sortOrder);
    if (c != null && getContext() != null) {
      // Registers the requested URI so that a later notifyChange for that URI can reach observers
      // of this cursor.
      c.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    if (contentValues == null) {
      throw new SQLException(
          String.format("ContentValues is not null %s", uri));
    }

    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    // Only the collection URI is accepted here; an id URI or any other URI falls through to the
    // exception below.
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        long rowId = sqLiteDatabase.insert("operating_message", null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure, for example a duplicate mid that violates
        // the UNIQUE constraint, and the method then returns null instead of an id URI.
        if (rowId > 0) {
          uri = ContentUris.withAppendedId(uri, rowId);
          notifyChange(uri);
          return uri;
        }

        return null;
    }
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    String effectiveSelection = selection;

    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        break;
      case MESSAGE_ID:
        effectiveSelection = AdPolicy.concatenateWhere(
            MessageColumns._ID + " = " + ContentUris.parseId(uri), effectiveSelection);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    int deleteCount = sqLiteDatabase.delete("operating_message", effectiveSelection, selectionArgs);
    if (deleteCount > 0) {
      // The notification goes to the URI the caller passed in, either the collection or the single
      // id, and is sent only when rows were removed.
      notifyChange(uri);
    }
    return deleteCount;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String selection,
      String[] selectionArgs) {
    if (contentValues == null) {
      throw new SQLException(
          String.format("ContentValues is not null %s", uri));
    }
    int updateCount = 0;

    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
    String effectiveSelection = selection;
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE_ID:
        effectiveSelection = AdPolicy.concatenateWhere(
            MessageColumns._ID + " = " + ContentUris.parseId(uri), effectiveSelection);
      // MESSAGE_ID intentionally falls through so both URI forms share one update call; an unknown
      // URI skips the switch, leaves the count at 0 and sends no notification.
      case MESSAGE:
        updateCount = sqLiteDatabase
            .update("operating_message", contentValues, effectiveSelection, selectionArgs);
        break;
    }
    if (updateCount > 0) {
      notifyChange(uri);
    }
    return updateCount;
  }

  private Set<Uri> getNotifyUris() {
    return notifyUris.get();
  }

  private void setNotifyUris(final Set<Uri> notifyUris) {
    this.notifyUris.set(notifyUris);
  }

  private void notifyChange(Uri uri) {
    Set<Uri> pending = getNotifyUris();
    // Inside a batch the set collects the URI and collapses duplicates, so each URI is notified at
    // most once after commit.
    if (pending != null) {
      pending.add(uri);
      return;
    }
    Context context = getContext();
    if (context != null) {
      context.getContentResolver().notifyChange(uri, null);
    }
  }

  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    // The set must be in place before super.applyBatch so that insert, update and delete on this
    // thread defer their notifications into it.
    setNotifyUris(new HashSet<Uri>());
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    // SQLiteOpenHelper returns the same cached database to each operation, so every operation in
    // the batch runs inside this one transaction.
    db.beginTransaction();
    boolean successful = false;
    try {
      final ContentProviderResult[] results = super.applyBatch(operations);
      db.setTransactionSuccessful();
      successful = true;
      return results;
    } finally {
      // If any operation throws, successful stays false, the transaction rolls back, and the
      // collected URIs are discarded without being notified.
      db.endTransaction();
      final Set<Uri> notifyUris = getNotifyUris();
      // The set is cleared before notifying so that later calls on this thread go back to sending
      // notifications immediately.
      setNotifyUris(null);
      if (successful) {
        for (Uri notifyUri : notifyUris) {
          getContext().getContentResolver().notifyChange(notifyUri, null);
        }
      }
    }
  }

  final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, "operating.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
      // Drops any old table before creating it, so creation always starts from an empty table; mid
      // must be unique and non-null.
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS operating_message");
      sqLiteDatabase.execSQL(
          "CREATE TABLE operating_message(_id INTEGER primary key autoincrement, mid BIGINT NOT NULL UNIQUE, "
            + "data TEXT, read_count INTEGER DEFAULT 0, show_priority INTEGER DEFAULT 0, "
            + "cta_clicked BOOLEAN DEFAULT 0)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
  }

  public static final class MessageColumns implements BaseColumns {
    public static Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "message");
  }
}
