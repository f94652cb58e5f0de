/*
 * Key listener for the follow dialog. A back-key press is logged and dismisses the dialog, and the
 * event is consumed. Every other key or action returns false so that normal handling continues.
 */
package com.zenralix.parallel;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FollowDialogKeyListener implements DialogInterface.OnKeyListener {
    FollowDialogKeyListener() {
    }

    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Only ACTION_DOWN counts, so one back press is logged once and not again on key-up.
        if(keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) return false;

        Analytics.logClick("event_follow_dialog_click_back");
        dialog.dismiss();
        return true;
    }
}
