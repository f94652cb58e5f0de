/*
 * Same swap as TagSwapListenerX, but for Y-axis flips: at the edge-on moment the tag's bitmap
 * becomes the image, and the previous drawable is kept in the tag.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenralix.parallel.SimpleAnimatorListener;

/**
 * 动画旋转结束监听器
 */
final class TagSwapListenerY extends SimpleAnimatorListener {
    private ImageView imageView;

    TagSwapListenerY(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Object imageBitmap = imageView.getTag();
        // The tag first holds the back slice as a Bitmap. After one swap it holds the front as a
        // Drawable, so a second flip would restore the front.
        imageView.setTag(imageView.getDrawable());
        // With no back slice, the view keeps showing its current image.
        if (imageBitmap != null) {
            if (imageBitmap instanceof Bitmap)
                imageView.setImageBitmap((Bitmap) imageBitmap);
            else if (imageBitmap instanceof Drawable)
                imageView.setImageDrawable((Drawable) imageBitmap);
        }
    }
}
