/*
 * Connects a LoaderManager to a WebSiteCallback. The constructor hands itself to the callback
 * through onResult. reset() asks the manager for the loader under a fixed id, which reuses a
 * running loader or calls onCreateLoader for the one given at construction. Finished results reach
 * onLoadFinished.
 */
package com.zenralix.parallel.ui.browser;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenralix.parallel.Resettable;

import java.util.List;

public final class WebSiteLoader implements LoaderManager.LoaderCallbacks, Resettable {
    private Loader loader;
    private LoaderManager loaderManager;
    private WebSiteCallback<List<BrowserContract$WebSiteData>> callback;

    public WebSiteLoader(WebSiteCallback webSiteCallback, Loader loader, LoaderManager loaderManager) {
        this.loader = loader;
        this.loaderManager = loaderManager;
        this.callback = webSiteCallback;
        if (this.callback != null) {
            this.callback.onResult(this);
        }
    }

    @Override
    public final void reset() {
        // The Bundle is null; onCreateLoader ignores it and returns the loader given at construction.
        this.loaderManager.initLoader(10010, null, this);
    }

    @Override
    public final Loader<List<BrowserContract$WebSiteData>> onCreateLoader(int id, Bundle bundle) {
        // The id is ignored; the same loader instance is returned each time.
        return this.loader;
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        List list = (List) obj;
        // Null or empty lists are dropped, so the callback only sees lists with at least one site.
        if (list != null && list.size() > 0) {
            this.callback.onSitesLoaded(list);
        }
    }
}
