package com.zenralix.parallel.ui.install;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.net.Uri;

/**
 * Loader that keeps its last result and watches one content uri while started. A null uri means no
 * observer is created.
 */
public abstract class UriContentLoader<D> extends AsyncTaskLoader<D> {

  private Loader<D>.ForceLoadContentObserver observer;
  private boolean registered;
  private D data;
  private Uri uri;

  public UriContentLoader(Context context, Uri uri) {
    super(context);
    this.uri = uri;
    if (this.uri != null) {
      observer = new ForceLoadContentObserver();
    }
  }

  // Caches the result before handing it to the base class.
  @Override
  public final void deliverResult(D data) {
    this.data = data;
    // The result is stored even when isStarted() is false, so onStartLoading() can hand it over on the next start.
    if (isStarted()) {
      super.deliverResult(this.data);
    }
  }

  // Redelivers cached data, watches the uri and reloads when needed.
  @Override
  protected void onStartLoading() {
    if (data != null) {
      deliverResult(data);
    }
    if (observer != null) {
      synchronized (observer) {
        if (!registered) {
          getContext().getContentResolver().registerContentObserver(uri, true, observer);
          registered = true;
        }
      }
    }
    // A load starts when takeContentChanged() is true or when nothing is cached yet.
    if ((takeContentChanged()) || (this.data == null)) {
      forceLoad();
    }
  }

  @Override
  protected final void onStopLoading() {
    cancelLoad();
  }

  // Drops cached data and stops watching the uri.
  @Override
  protected void onReset() {
    super.onReset();
    cancelLoad();
    if (this.data != null) {
      this.data = null;
    }
    if (observer != null) {
      synchronized (observer) {
        if (registered) {
          getContext().getContentResolver().unregisterContentObserver(observer);
          registered = false;
        }
      }
    }
  }

  @Override
  protected final void onAbandon() {
    super.onAbandon();
    cancelLoad();
  }

  @Override
  public void onContentChanged() {
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = uri;
    super.onContentChanged();
  }

}
