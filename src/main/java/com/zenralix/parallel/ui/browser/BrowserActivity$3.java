package com.zenralix.parallel.ui.browser;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.utility.ConfigPreferences;

final class BrowserActivity$3 implements View.OnClickListener {
    private AlertDialog dialog;
    private BrowserActivity activity;
    private CheckBox clearBox;
    private CheckBox neverAskBox;

    BrowserActivity$3(BrowserActivity browserActivity, CheckBox checkBox, CheckBox checkBox2, AlertDialog alertDialog) {
        this.activity = browserActivity;
        this.clearBox = checkBox;
        this.neverAskBox = checkBox2;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Both choices are saved before finishing. browser_confirm stores the inverse of the
        // never-ask box, so checking that box turns the exit prompt off.
        ConfigPreferences.getInstance().putBoolean2("browser_clear", this.clearBox.isChecked());
        ConfigPreferences.getInstance().putBoolean2("browser_confirm", !this.neverAskBox.isChecked());
        // Browsing data is cleared only when the clear box is checked.
        if (this.clearBox.isChecked()) {
            BrowserActivity.clearBrowsingData();
        }
        this.dialog.dismiss();
        Analytics.logExitConfirm(this.clearBox.isChecked(), this.neverAskBox.isChecked());
        this.activity.finish();
    }
}
