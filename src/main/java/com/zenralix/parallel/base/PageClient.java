package com.zenralix.parallel.base;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps page loads inside the fragment's WebView and shows the progress bar, when the fragment
 * asked for one, from page start to page finish.
 */
final class PageClient extends WebViewClient {
    private final WebFragment fragment;

    PageClient(WebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (this.fragment.showProgress) {
            this.fragment.progressBar.setVisibility(0);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.fragment.progressBar.setVisibility(8);
    }
}
