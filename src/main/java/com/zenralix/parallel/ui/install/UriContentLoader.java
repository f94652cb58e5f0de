package com.zenralix.parallel.ui.install;

import android.content.Context;
import android.net.Uri;

/**
 * Loader that keeps its last result and watches one content uri while started. A null uri means no
 * observer is created.
 */
public abstract class UriContentLoader<D> extends android.support.v4.content.a<D> {

  private android.support.v4.content.c<D>.a observer;
  private boolean registered;
  private D data;
  private Uri uri;

  public UriContentLoader(Context context, Uri uri) {
    super(context);
    this.uri = uri;
    if (this.uri != null) {
      observer = new android.support.v4.content.c.a();
    }
  }

  // Caches the result before handing it to the base class.
  @Override
  public final void a(D data) {
    this.data = data;
    // The result is stored even when f() is false, so h() can hand it over on the next start.
    if (f()) {
      super.a(this.data);
    }
  }

  // Redelivers cached data, watches the uri and reloads when needed.
  @Override
  protected void h() {
    if (data != null) {
      a(data);
    }
    if (observer != null) {
      synchronized (observer) {
        if (!registered) {
          e().getContentResolver().registerContentObserver(uri, true, observer);
          registered = true;
        }
      }
    }
    // A load starts when q() is true or when nothing is cached yet.
    if ((q()) || (this.data == null)) {
      j();
    }
  }

  @Override
  protected final void l() {
    i();
  }

  // Drops cached data and stops watching the uri.
  @Override
  protected void p() {
    super.p();
    i();
    if (this.data != null) {
      this.data = null;
    }
    if (observer != null) {
      synchronized (observer) {
        if (registered) {
          e().getContentResolver().unregisterContentObserver(observer);
          registered = false;
        }
      }
    }
  }

  @Override
  protected final void n() {
    super.n();
    i();
  }

  @Override
  public void r() {
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = uri;
    super.r();
  }

}
