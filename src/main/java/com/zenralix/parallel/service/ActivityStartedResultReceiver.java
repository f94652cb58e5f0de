package com.zenralix.parallel.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The screen the gesture opened reports here once it runs; the panel over it then goes.
 */
final class ActivityStartedResultReceiver extends ResultReceiver {
    private final PanelFloatWindow window;

    ActivityStartedResultReceiver(PanelFloatWindow window, Handler handler) {
        super(handler);
        this.window = window;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (window.isShowing()) {
            window.hide();
        }
    }
}
