package com.zenralix.parallel.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zenralix.parallel.R;

/**
 * The "Launching …" progress dialog the home screen shows while a clone starts; the screen
 * dismisses it when it pauses (the clone came to the front).
 */
public final class PendingDialogHandler {
    private final Activity activity;
    private ProgressDialog dialog;

    public PendingDialogHandler(Activity activity) {
        this.activity = activity;
    }

    public void show(String label) {
        if (activity.isFinishing()) {
            return;
        }
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(activity.getString(R.string.launching, label));
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
