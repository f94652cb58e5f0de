package com.zenralix.parallel.ui.browser;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class BrowserActivity$4 implements View.OnClickListener {
    private AlertDialog dialog;

    BrowserActivity$4(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    /**
     * Dismisses only; no preferences are saved and the activity stays open.
     */
    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
