/*
 * Maps each tracked download id to its DownloadManager status and progress. It reloads when either
 * the downloads uri, watched by the base class, or the install provider changes. A change in the
 * install provider marks the cached id list stale, so the next background load asks
 * AppInstallManager for ids again before querying DownloadManager. Observer registration is tied
 * to start and reset and is guarded by the observer's lock.
 */
package com.zenralix.parallel.ui.install;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import android.support.v4.util.ArrayMap;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.install.AppInstallProvider;
import com.zenralix.parallel.model.DownloadInfo;
import com.zenralix.parallel.utility.DownloadConfig;

import java.util.Map;

public final class DownloadStatusLoader
    extends UriContentLoader {

  /**
   * Volatile because the observer callback writes it while the background load reads it on another
   * thread. It starts true so the first load fetches ids.
   */
  private volatile boolean needsRefresh = true;
  private ContentObserver observer2;
  /**
   * Guarded by synchronized on observer2, so start and reset register the observer at most once.
   */
  private boolean observing = false;
  /**
   * Kept between loads and read again only when null or marked stale.
   */
  private long[] downloadIds;
  private DownloadManager downloadManager;

  public DownloadStatusLoader(Context paramContext) {
    super(paramContext, DownloadConfig.downloadsUri);
    final DownloadStatusLoader loader = this;
    // A change in the install provider marks the id list stale, so the next load re-reads it
    // before onContentChanged() is called.
    observer2 = new ContentObserver(null) {
      @Override
      public final void onChange(boolean paramAnonymous) {
        // The single-argument callback forwards with a null uri.
        onChange(paramAnonymous, null);
      }

      @Override
      public final void onChange(boolean selfChange, Uri uri) {
        loader.needsRefresh = true;
        loader.onContentChanged();
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = uri;
      }
    };
    // "download" is the name of the download system service.
    downloadManager = (DownloadManager) paramContext.getSystemService("download");
  }

  // Watches the install provider in addition to the downloads uri.
  @Override
  protected final void onStartLoading() {
    super.onStartLoading();
    synchronized (observer2) {
      if (!observing) {
        // Registered with descendants set to true, so changes under any child uri of the install
        // provider also fire.
        getContext().getContentResolver()
            .registerContentObserver(AppInstallProvider.InstallColumns.CONTENT_URI, true, observer2);
        observing = true;
      }
      return;
    }
  }

  @Override
  protected final void onReset() {
    // The base reset cancels the load and unregisters the downloads uri observer; the install
    // provider observer is removed here.
    super.onReset();
    synchronized (observer2) {
      if (observing) {
        getContext().getContentResolver().unregisterContentObserver(observer2);
        observing = false;
      }
      return;
    }
  }

  @Override
  public final Object loadInBackground() {
    return fetchInstallData();
  }

  private Map<Long, DownloadInfo> fetchInstallData() {
    Map<Long, DownloadInfo> mapResult;
    if ((downloadIds == null) || (needsRefresh))
    {
      // Cleared before the ids are read, so a change that arrives during the read sets it again
      // and forces one more refresh.
      needsRefresh = false;
      downloadIds = AppInstallManager.getInstance().getDownloadIds();
    }
    mapResult = new ArrayMap(downloadIds != null ? downloadIds.length : 0);
    // With no tracked ids, an empty map is returned without a query.
    if ((downloadIds == null) || (downloadIds.length <= 0)) {
      return mapResult;
    }
    Cursor downloadCursor = null;
    try {
      DownloadManager.Query downloadQuery = new DownloadManager.Query();
      downloadQuery.setFilterById(downloadIds);
      downloadCursor = downloadManager.query(downloadQuery);
      // Ids that DownloadManager no longer knows have no row and are left out of the map.
      if ((downloadCursor != null) && (downloadCursor.getCount() > 0)) {
        int idColumnIndex = downloadCursor.getColumnIndex("_id");
        int statusColumnIndex = downloadCursor.getColumnIndex("status");
        int totalSizeColumnIndex = downloadCursor.getColumnIndex("total_size");
        int bytesSoFarColumnIndex = downloadCursor.getColumnIndex("bytes_so_far");
        while (downloadCursor.moveToNext()) {
          DownloadInfo downloadInfo = new DownloadInfo();
          long idColumnValue = downloadCursor.getLong(idColumnIndex);
          downloadInfo.setDownloadId(idColumnValue);
          // Status is the raw DownloadManager status code.
          downloadInfo.setStatus(downloadCursor.getInt(statusColumnIndex));
          double totalSizeColumnValue = downloadCursor.getLong(totalSizeColumnIndex);
          double bytesSoFarColumnValue = downloadCursor.getLong(bytesSoFarColumnIndex);
          // A zero or unknown total or zero received bytes gives progress 0 instead of dividing. For example,
          // 2500000 of 10000000 bytes gives 0.25.
          if ((totalSizeColumnValue <= 0.0D) || (bytesSoFarColumnValue == 0.0D)) {
            downloadInfo.setProgress(0.0f);
          } else {
            downloadInfo.setProgress((float) (bytesSoFarColumnValue / totalSizeColumnValue));
          }
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = downloadInfo;
          mapResult.put(Long.valueOf(idColumnValue), downloadInfo);
        }
      }
      if (downloadCursor == null) {
        return mapResult;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      return mapResult;
    } finally {
      if (downloadCursor != null) {
          downloadCursor.close();
      }
    }
    return mapResult;
  }

}
