package com.zenralix.parallel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads app icons off the main thread into image views, keeping them in the process's memory
 * cache. While paused (for example during a fling) no new load starts; resume starts the waiting
 * ones. A view reused for another package before its icon arrives gets only the latest one.
 */
public final class ImageLoader2 {

    private static ImageLoader2 instance;

    private final PackageManager packageManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();
    private final List<Runnable> waiting = new ArrayList<Runnable>();
    private boolean paused;

    private ImageLoader2(Context context) {
        packageManager = context.getApplicationContext().getPackageManager();
    }

    public static synchronized ImageLoader2 getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader2(context);
        }
        return instance;
    }

    /**
     * Must be called on the main thread.
     */
    public void loadIcon(final ImageView view, final PackageInfo packageInfo, Drawable placeholder) {
        final String packageName = packageInfo.packageName;
        Drawable cached = CacheManager.getInstance().icons.get(packageName);
        if (cached != null) {
            pendingViews.remove(view);
            view.setImageDrawable(cached);
            return;
        }
        view.setImageDrawable(placeholder);
        pendingViews.put(view, packageName);
        Runnable load = new Runnable() {
            @Override
            public void run() {
                final Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                CacheManager.getInstance().icons.put(packageName, icon);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (packageName.equals(pendingViews.get(view))) {
                            pendingViews.remove(view);
                            view.setImageDrawable(icon);
                        }
                    }
                });
            }
        };
        if (paused) {
            waiting.add(load);
        } else {
            executor.execute(load);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        for (Runnable load : waiting) {
            executor.execute(load);
        }
        waiting.clear();
    }
}
