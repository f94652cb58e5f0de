package com.zenralix.parallel.utility;

import android.content.Context;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * The helpers the in-app ad windows use; the same as ViewUtils'.
 */
public final class UiUtils
{
    public static ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener)
    {
        return ViewUtils.loadImage(url, listener);
    }

    public static void cancelImageRequests(List<ImageLoader.ImageContainer> requests)
    {
        ViewUtils.cancelImageRequests(requests);
    }

    public static int getStatusBarHeight(Context context)
    {
        return ViewUtils.getStatusBarHeight(context);
    }

    public static void runOnLayout(View view, Runnable action)
    {
        ViewUtils.runOnLayout(view, action);
    }
}
