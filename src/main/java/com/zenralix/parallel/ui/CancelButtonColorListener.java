/*
 * Colours the negative button of the dialog shown once the target package is installed.
 * CloneInstallGuideActivity's package receiver attaches it as that dialog's show listener.
 */
package com.zenralix.parallel.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenralix.parallel.R;

final class CancelButtonColorListener implements DialogInterface.OnShowListener {
    private CloneInstallGuideActivity activity;
    private AlertDialog dialog;

    CancelButtonColorListener(CloneInstallGuideActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The colour is set here rather than at build time because an AlertDialog creates its
        // buttons only when it is shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.dialog_button_text));
    }
}
