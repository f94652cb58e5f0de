/*
 * Crash-dialog button handler that hides the dialog, then opens FeedbackActivity tagged as coming
 * from the crash dialog.
 */
package com.zenralix.parallel;

import android.content.Context;

import com.zenralix.parallel.ui.FeedbackActivity;
import com.zenralix.parallel.widgets.BaseFloatWindow;

final class FeedbackClickListener implements BaseFloatWindow.WindowButtonClickListener {
    /**
     * Context used to start FeedbackActivity.
     */
    private Context context;

    FeedbackClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(BaseFloatWindow window) {
        window.hide();
        FeedbackActivity.start(context, "fromCrashDialog");
    }
}
