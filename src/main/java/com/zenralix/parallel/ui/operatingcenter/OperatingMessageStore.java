/*
 * Reads and writes operating messages through the content resolver at the message URI of
 * OperatingContentProvider. Each query wraps its cursor in OperatingMessage.MessageCursor to build
 * messages and closes the cursor in finally. Updates select rows by the mid column. Failures are
 * printed and turned into a neutral result (null, false or 0) rather than thrown.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Description: 通知中心消息的仓库  数据库数据操作接口
 */
public final class OperatingMessageStore {
    /**
     * Used only to reach getContentResolver().
     */
    private Context context;

    public OperatingMessageStore(Context context) {
        this.context = context;
    }

    /**
     * 获取通知中心的消息
     */
    public final List<OperatingMessage> getOperatingMessages() {
        // Returns null rather than an empty list when the query yields no cursor or no rows, or
        // throws, so callers must null-check.
        Cursor cursor = null;
        List<OperatingMessage> list = null;
        try {
            cursor = this.context.getContentResolver()
                .query(OperatingContentProvider.MessageColumns.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<OperatingMessage>(cursor.getCount());
                // Built once around the cursor and asked for a message after each moveToNext.
                OperatingMessage.MessageCursor messageCursor = new OperatingMessage.MessageCursor(cursor);
                while (cursor.moveToNext()) {
                    list.add(messageCursor.toMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 保存消息到数据库
     */
    public final boolean insertMessages(Collection<OperatingMessage> collection) {
        // An empty collection returns false without touching the provider. Otherwise every message
        // becomes one insert in a single batch sent to the named authority, and true means
        // applyBatch returned without throwing.
        if (collection.size() > 0) {
            ContentResolver contentResolver = this.context.getContentResolver();
            ArrayList<ContentProviderOperation> arrayList = new ArrayList<ContentProviderOperation>(collection.size());
            for (OperatingMessage message : collection) {
                arrayList.add(ContentProviderOperation.newInsert(OperatingContentProvider.MessageColumns.CONTENT_URI)
                    .withValues(message.toContentValues()).build());
            }
            try {
                contentResolver.applyBatch("com.vapp.aide.intl.operating", arrayList);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 清空数据库
     */
    public final int deleteAllMessages() {
        int i = 0;
        try {
            // Deletes every row (null selection) and returns the provider's count, or 0 on
            // failure.
            return this.context.getContentResolver().delete(OperatingContentProvider.MessageColumns.CONTENT_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return i;
        }
    }

    /**
     * 获取 mid 为 1 的消息
     */
    public final OperatingMessage getFirstMessage() {
        Cursor cursor = null;
        try {
            // Looks up rows whose mid equals "1" and returns the first match, or null when none
            // exists or the query fails.
            cursor = this.context.getContentResolver()
                .query(OperatingContentProvider.MessageColumns.CONTENT_URI, null, "mid= ? ", new String[] { "1" }, null);
            OperatingMessage operatingMessage = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        operatingMessage = new OperatingMessage.MessageCursor(cursor).toMessage();
                    }
                }
            }
            return operatingMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取重要消息
     */
    public final List<OperatingMessage> getPriorityMessages() {
        Cursor cursor = null;
        List<OperatingMessage> list = null;
        try {
            // Same as getOperatingMessages but limited to rows with show_priority = 1; it likewise
            // returns null when there are no rows.
            cursor = this.context.getContentResolver().query(OperatingContentProvider.MessageColumns.CONTENT_URI, null,
                "show_priority= ? ", new String[] { "1" }, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
                OperatingMessage.MessageCursor messageCursor = new OperatingMessage.MessageCursor(cursor);
                while (cursor.moveToNext()) {
                    list.add(messageCursor.toMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 更新消息表阅读次数
     */
    public final int incrementReadCount(long j) {
        Cursor cursor = null;
        try {
            // Reads the current read_count of the row with mid j, then writes that value plus one,
            // e.g. 3 becomes 4. A missing row reads as 0, and the update then matches nothing and
            // returns 0; the result is the number of rows updated.
            cursor = this.context.getContentResolver().query(OperatingContentProvider.MessageColumns.CONTENT_URI,
                null, "mid= ? ", new String[] { String.valueOf(j) }, null);
            int readCount2 = 0;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        readCount2 = new OperatingMessage.MessageCursor(cursor).getReadCount2();
                    }
                }
            }
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("read_count", Integer.valueOf(readCount2 + 1));
            return this.context.getContentResolver()
                .update(OperatingContentProvider.MessageColumns.CONTENT_URI, contentValues, "mid= ? ",
                        new String[] { String.valueOf(j) });
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 更新数据库表  标记广告已经点击
     */
    public final int markCtaClicked(long j) {
        int i = 0;
        try {
            ContentValues contentValues = new ContentValues(1);
            // Sets cta_clicked to 1 for mid j, so repeated calls leave it at 1; returns the rows
            // updated, or 0 on failure.
            contentValues.put("cta_clicked", Integer.valueOf(1));
            return this.context.getContentResolver()
                    .update(OperatingContentProvider.MessageColumns.CONTENT_URI, contentValues, "mid= ? ",
                    new String[] { String.valueOf(j) });
        } catch (Exception e) {
            e.printStackTrace();
            return i;
        }
    }
}
