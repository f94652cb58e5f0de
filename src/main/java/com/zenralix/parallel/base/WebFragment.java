/*
 * Fragment that hosts a WebView with JavaScript on, a script bridge object, and custom page and
 * chrome clients. It can show a progress bar. It reads an optional URL and a progress flag from
 * its arguments and loads the URL. When the WebView has history, a back press steps back in that
 * history instead of leaving the screen.
 */
package com.zenralix.parallel.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenralix.parallel.R;

public class WebFragment extends Fragment implements BackHandler {
    ProgressBar progressBar;
    private WebView webView;
    boolean showProgress;
    private String url;

    public static WebFragment newInstance() {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(null);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_fragment, null);
        this.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        this.webView = (WebView) v.findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts can call WebJavaInterface methods through the global name parallel_app.
        this.webView.addJavascriptInterface(new WebJavaInterface(getContext()), "parallel_app");
        WebView webview = this.webView;
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.setWebViewClient(new PageClient(this));
        webview.setWebChromeClient(new ChromeClient(this));
        // Runs only after progressBar and webView are assigned, because applyArguments uses both.
        applyArguments(getArguments());
        return v;
    }

    /**
     * With null args, the earlier showProgress and url values stay. A fragment from newInstance
     * therefore starts with no progress bar and loads nothing.
     */
    public final void applyArguments(Bundle args) {
        if (args != null) {
            this.showProgress = args.getBoolean("com.zenralix.doubleagent.EXTRA_SHOW_PROGRESS", false);
            this.url = args.getString("com.zenralix.doubleagent.EXTRA_URL");
        }
        if (this.showProgress) {
            this.progressBar.setVisibility(0);
            this.progressBar.setProgress(0);
        } else {
            this.progressBar.setVisibility(8);
        }
        // An empty or null URL leaves the WebView blank.
        if (!TextUtils.isEmpty(this.url)) {
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    public final boolean handleBackPress() {
        if (!this.webView.canGoBack()) {
            return false;
        }
        this.webView.goBack();
        return true;
    }
}
