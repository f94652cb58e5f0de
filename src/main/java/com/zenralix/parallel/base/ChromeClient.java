package com.zenralix.parallel.base;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Moves the fragment's progress bar with the page's load progress, when the fragment asked for one.
 */
final class ChromeClient extends WebChromeClient {
    private final WebFragment fragment;

    ChromeClient(WebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (this.fragment.showProgress) {
            this.fragment.progressBar.setProgress(newProgress);
        }
    }
}
