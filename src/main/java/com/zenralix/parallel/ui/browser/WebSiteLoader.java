package com.zenralix.parallel.ui.browser;

import android.os.Bundle;
import android.support.v4.app.o;

import com.zenralix.parallel.Resettable;

import java.util.List;

public final class WebSiteLoader implements o.a, Resettable {
    private android.support.v4.content.c loader;
    private o loaderManager;
    private WebSiteCallback<List<BrowserContract$WebSiteData>> callback;

    public WebSiteLoader(WebSiteCallback webSiteCallback, android.support.v4.content.c loader, o loaderManager) {
        this.loader = loader;
        this.loaderManager = loaderManager;
        this.callback = webSiteCallback;
        // The callback receives this loader during construction, before any sites load.
        if (this.callback != null) {
            this.callback.onResult(this);
        }
    }

    @Override
    public final void reset() {
        // The Bundle is null; a(Bundle) ignores it and returns the loader given at construction.
        this.loaderManager.a(10010, null, this);
    }

    @Override
    public final android.support.v4.content.c<List<BrowserContract$WebSiteData>> a(Bundle bundle) {
        return this.loader;
    }

    @Override
    public final void d_() {
    }

    @Override
    public final void a(Object obj) {
        List list = (List) obj;
        // Null or empty results are dropped, so the callback keeps its previous sites.
        if (list != null && list.size() > 0) {
            this.callback.onSitesLoaded(list);
        }
    }
}
