package com.zenralix.parallel.service;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * A view laid over other apps in its own window; showing twice or hiding twice does nothing.
 */
abstract class OverlayView extends View {
    private final WindowManager windowManager;
    private boolean attached;

    OverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    final void attach(WindowManager.LayoutParams params) {
        if (!attached) {
            try {
                windowManager.addView(this, params);
                attached = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void hide() {
        if (attached) {
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            attached = false;
        }
    }
}
