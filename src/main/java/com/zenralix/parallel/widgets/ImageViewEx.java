package com.zenralix.parallel.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that tells a callback each time its image is set.
 */
public class ImageViewEx extends AppCompatImageView {

    public interface OnImageSetCallback {
        void onImageSet(Drawable drawable);
    }

    private OnImageSetCallback onImageSetCallback;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImageSetCallback(OnImageSetCallback callback) {
        onImageSetCallback = callback;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (onImageSetCallback != null) {
            onImageSetCallback.onImageSet(drawable);
        }
    }
}
