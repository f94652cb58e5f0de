/*
 * Adapts the delegate library's VendingDownloadFilter hooks while holding the ActivityCallback
 * passed at construction. interceptDownload answers false and convertContentValues returns null on
 * every call, and the notify and overrideQueryArgs overrides do nothing with their arguments.
 */
package com.zenralix.multidroid.client;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.client.LocalDownloadManager;

@Keep
class LocalDownloadManager$DownloadFilter$Transport extends LocalDownloadManager.VendingDownloadFilter {
    final ActivityCallback activityCallback;

    private LocalDownloadManager$DownloadFilter$Transport(ActivityCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    @Override
    public boolean interceptDownload(Context context, ContentValues values, long id) {
        return false;
    }

    @Override
    public void notifyDownloadRequest(ContentValues values, long id, String callingPackage) {

    }

    @Override
    public void notifyDownloadRemoved(long... ids) {

    }

    @Override
    public ContentValues convertContentValues(ContentValues values, String packageName) {
        return null;
    }

    @Override
    public void overrideQueryArgs(Object[] args, int uriIndex, int sortTypeIndex) {
    }
}
