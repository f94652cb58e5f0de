package com.zenralix.parallel.ui.browser;

import android.app.Dialog;
import android.view.View;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.BookmarkManager;
import com.zenralix.parallel.R;

/**
 * Title and url are captured when the dialog is built, so the bookmark stored is that page even if
 * navigation continues afterwards.
 */
final class BrowserActivity$15 implements View.OnClickListener {
    private String title;
    private Dialog dialog;
    private BrowserActivity activity;
    private String url;

    BrowserActivity$15(BrowserActivity browserActivity, String str, String str2, Dialog dialog) {
        this.activity = browserActivity;
        this.title = str;
        this.url = str2;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showToast(this.activity.getResources().getString(R.string.bookmark_added));
        BookmarkManager.getInstance(this.activity).addBookmark(this.title, this.url);
        Analytics.logBookmarkAdded(this.title, this.url);
        // The dialog closes only after the bookmark is stored and logged.
        this.dialog.dismiss();
    }
}
