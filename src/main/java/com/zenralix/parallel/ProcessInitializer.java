package com.zenralix.parallel;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Per-process setup of the host's processes, run from attachBaseContext. Since Android 9 each
 * process that shows web pages needs its own WebView data directory, so every process other than
 * the main one (the browser process among them) gets one named after its process suffix.
 */
public final class ProcessInitializer {
    private ProcessInitializer() {
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        String processName = Application.getProcessName();
        if (TextUtils.isEmpty(processName) || processName.equals(context.getPackageName())) {
            return;
        }
        WebView.setDataDirectorySuffix(processName.substring(processName.indexOf(':') + 1));
    }
}
