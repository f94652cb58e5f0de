/*
 * Colours the positive button of the clone-install confirmation dialog.
 * CloneInstallGuideActivity.onCreate sets it as that dialog's show listener before calling show().
 */
package com.zenralix.parallel.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenralix.parallel.R;

final class PositiveButtonColorListener implements DialogInterface.OnShowListener {
    private CloneInstallGuideActivity activity;
    private AlertDialog dialog;

    PositiveButtonColorListener(CloneInstallGuideActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Done on show because the AlertDialog's buttons do not exist until the dialog is shown.
        // The negative button keeps its default colour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.dialog_button_text));
    }
}
