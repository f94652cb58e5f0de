package com.zenralix.parallel.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenralix.parallel.DAApp;

/**
 * A hint drawn above a system dialog (title and message in a small window at the top of the
 * screen); the home screen removes it when the system dialogs close.
 */
public final class SystemDialogHelper {
    private TextView hintView;

    public void show(String title, String message) {
        Context context = DAApp.getInstance();
        hintView = new TextView(context);
        hintView.setText(title == null ? message : title + "\n" + message);
        hintView.setBackgroundColor(0xe0303030);
        hintView.setTextColor(0xffffffff);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        hintView.setPadding(padding, padding, padding, padding);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(hintView, params);
    }

    public void dismiss() {
        if (hintView != null) {
            try {
                ((WindowManager) hintView.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(hintView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            hintView = null;
        }
    }
}
