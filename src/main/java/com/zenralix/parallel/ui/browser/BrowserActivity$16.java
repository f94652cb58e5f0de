package com.zenralix.parallel.ui.browser;

import android.app.Dialog;
import android.view.View;

final class BrowserActivity$16 implements View.OnClickListener {
    private Dialog dialog;

    BrowserActivity$16(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Only dismisses the dialog; nothing is saved or logged.
     */
    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
