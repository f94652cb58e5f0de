/*
 * Receives loaded sites as T and, through ValueCallback, the WebSiteLoader itself.
 */
package com.zenralix.parallel.ui.browser;

import com.zenralix.parallel.ValueCallback;

public interface WebSiteCallback<T> extends ValueCallback<WebSiteLoader> {
    void onSitesLoaded(T t);
}
