package com.zenralix.parallel.ui.incognitoinstall;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSON;
import com.zenralix.parallel.ads.formats.NativeAd;
import com.zenralix.parallel.model.JSONConstants;
import com.zenralix.parallel.utility.EscapeProguard;

import java.util.List;
import java.util.Map;

/**
 * The incognito-install page: its view, the presenter that feeds it from the loader, and the
 * server's recommended-apps answer ("affRecommendApps") with the result the loader builds from it.
 */
public final class IncognitoInstallContract {

    public interface PageView {
        void showData(IncognitoInstallResult result);

        void setPresenter(Object presenter);

        void setHintVisible(boolean visible);
    }

    /**
     * Starts the given loader for its view and hands each result to the view.
     */
    public static final class Presenter implements LoaderManager.LoaderCallbacks<IncognitoInstallResult> {
        private final Loader<IncognitoInstallResult> loader;
        private final LoaderManager loaderManager;
        private final PageView view;

        public Presenter(Loader loader, LoaderManager loaderManager, PageView view) {
            this.loader = loader;
            this.loaderManager = loaderManager;
            this.view = view;
            view.setPresenter(this);
        }

        public final void start() {
            this.view.setHintVisible(true);
            this.loaderManager.initLoader(1002, null, this);
        }

        @Override
        public final Loader<IncognitoInstallResult> onCreateLoader(int id, Bundle args) {
            return this.loader;
        }

        @Override
        public final void onLoadFinished(Loader<IncognitoInstallResult> loader, IncognitoInstallResult result) {
            this.view.showData(result);
        }

        @Override
        public final void onLoaderReset(Loader<IncognitoInstallResult> loader) {
        }
    }

    public static class IncognitoInstallResult {
        public PageItem pageData;
        public Info info;
        public Map<Integer, NativeAd> nativeAds;
        public int offerTimeout;
        public long sourceType;
        public Integer frozenState;
        public Exception error;
    }

    public static class ReferrerApps implements JSONConstants, EscapeProguard {
        public List<PageItem> pages;
        public Info info;
        public long offerTimeout;

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }

    public static class PageItem implements JSONConstants, EscapeProguard {
        public int pageId;
        public String tid;
        public List<RowItem> page;
    }

    public static class RowItem implements JSONConstants, EscapeProguard {
        public String title;
        public List<ColItem> cols;
    }

    public static class ColItem implements JSONConstants, EscapeProguard {
        public String appId;
        public String appName;
        public String appType;
        public String banner;
        public String clickUrl;
        public String colId;
        public String ctaBtn;
        public String iconUrl;
        public String numDownload;
        public String payout;
        public String pkgName;
    }

    public static class Info implements JSONConstants, EscapeProguard {
        public String searchHint;
    }
}
