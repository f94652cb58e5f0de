/*
 * When the first half of an X-axis flip ends, swaps the view's tag and image: the slice waiting in
 * the tag is shown, and the current drawable moves into the tag.
 */
package com.zenralix.parallel.ui.ads;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenralix.parallel.SimpleAnimatorListener;

final class TagSwapListenerX extends SimpleAnimatorListener {
    private ImageView imageView;

    TagSwapListenerX(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Object imageBitmap = imageView.getTag();
        // Keeping the old drawable lets a later swap bring it back, which is why a Drawable tag is
        // handled too.
        imageView.setTag(imageView.getDrawable());
        // A null tag, as from a failed crop, leaves the image unchanged while the drawable still
        // moves into the tag.
        if (imageBitmap != null) {
            if (imageBitmap instanceof Bitmap)
                imageView.setImageBitmap((Bitmap) imageBitmap);
            else if (imageBitmap instanceof Drawable)
                imageView.setImageDrawable((Drawable) imageBitmap);
        }
    }
}
