/*
 * Cuts a front and a back bitmap into eleven slices (a full-width header, a three-by-three grid
 * and a full-width footer) and puts each front slice in one of eleven image views. Each view's
 * back slice waits in its tag. After building the views, it passes a StaggeredRotateRunnable to a
 * layout helper, and that runnable flips the slices with delays from delayMap. The host must
 * implement RotationCallback, and setBitmaps must come before the view is created.
 */
package com.zenralix.parallel.ui.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CardRotateFragment extends Fragment {

    /**
     * Index 0 is the header, 1 to 9 are grid cells row by row, and 10 is the footer, which matches
     * sliceBitmaps and the delayMap keys.
     */
    private static final int[] imageViewIds = {R.id.screen_slice_1, R.id.screen_slice_2, R.id.screen_slice_3, R.id.screen_slice_4, R.id.screen_slice_5, R.id.screen_slice_6, R.id.screen_slice_7, R.id.screen_slice_8, R.id.screen_slice_9, R.id.screen_slice_a, R.id.screen_slice_b};
    private ViewGroup container;
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    RotationCallback callback;
    List<ImageView> imageViews;
    Interpolator accelerateInterpolator = new AccelerateInterpolator();
    Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * When true, the header and footer are neither cropped nor animated, and the grid spans the
     * full image height.
     */
    boolean onlyRotation;
    boolean reverseRotation;
    private int topHeight;
    private int bottomHeight;
    private int imageWidth;
    private int imageHeight;
    private int sliceHeight;
    //写死动画延迟
    Map<Integer, Integer> delayMap = new IndexDelayMap();

    public static CardRotateFragment newInstance(Bundle args) {
        CardRotateFragment fragment = new CardRotateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CardRotateFragment() {
    }

    /**
     * Must be called before onCreateView. All crop sizes come from the front bitmap, so the back
     * bitmap should have the same size.
     */
    public final void setBitmaps(Bitmap frontBitmap, Bitmap backBitmap) {
        this.frontBitmap = frontBitmap;
        this.backBitmap = backBitmap;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof RotationCallback))
            throw new IllegalArgumentException("context:" + context + " must implements RotationCallback");
        callback = (RotationCallback) context;
    }

    private static boolean isValidBitmap(Bitmap b) {
        return b != null && b.getWidth() > 0 && b.getHeight() > 0 && !b.isRecycled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.activity_splash, null);
        Bundle args = getArguments();
        onlyRotation = args.getBoolean("EXTRA_ONLY_ROTATION_CARD");
        reverseRotation = args.getBoolean("EXTRA_ROTATE_REVERSE", false);
        imageViews = new ArrayList<>(11);

        // Without two usable bitmaps there is nothing to flip, so the host activity is finished
        // instead.
        if (isValidBitmap(frontBitmap) && isValidBitmap(backBitmap)) {
            int originWidth = frontBitmap.getWidth();
            int originHeight = frontBitmap.getHeight();
            Resources resources = getResources();
            imageHeight = originHeight;
            imageWidth = originWidth;
            topHeight = resources.getDimensionPixelSize(R.dimen.splash_slice_top_height);
            bottomHeight = resources.getDimensionPixelSize(R.dimen.splash_slice_btm_height);
            if (onlyRotation) {
                sliceHeight = imageHeight / 3;
            } else {
                // The grid gets the height the strips leave. A 900 px image with a 120 px top and
                // a 180 px bottom gives rows of (900 - 120 - 180) / 3 = 200 px.
                sliceHeight = (imageHeight - topHeight - bottomHeight) / 3;
            }

            List<Bitmap> frontBitmaps = sliceBitmaps(frontBitmap, onlyRotation);
            List<Bitmap> backBitmaps = sliceBitmaps(backBitmap, onlyRotation);
            // A large camera distance, scaled by density, keeps each slice's 3D turn from looking
            // stretched as it nears 90 degrees.
            float cameraDistance = 6000 * getResources().getDisplayMetrics().density;
            for (int i = 0; i < 11; i++) {
                ImageView imageView = (ImageView) this.container.findViewById(imageViewIds[i]);
                if (i > 0 && i < 10) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = sliceHeight;
                    imageView.setLayoutParams(params);
                }
                if (frontBitmaps != null && i < frontBitmaps.size())
                    imageView.setImageBitmap(frontBitmaps.get(i));
                if (backBitmaps != null && i < backBitmaps.size())
                    imageView.setTag(backBitmaps.get(i));
                imageView.setCameraDistance(cameraDistance);
                imageViews.add(imageView);
            }
            // In rotation-only mode the header and footer views are skipped, so indices 1 to 9
            // animate; otherwise 0 to 10 do.
            int startIndex = onlyRotation ? 1 : 0;
            int endIndex = onlyRotation ? 10 : 11;
            ViewUtils.runAfterLayout(this.container, new StaggeredRotateRunnable(this, startIndex, endIndex));
        } else
            getActivity().finish();

        return this.container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the fragment's own references are dropped. A new view needs setBitmaps again, or
        // onCreateView will finish the activity.
        backBitmap = null;
        frontBitmap = null;
    }

    /**
     * Returns eleven entries in view order: header, nine cells row by row, then footer. Header and
     * footer are null when plainHead is set, and any entry is null if its crop fails.
     */
    private List<Bitmap> sliceBitmaps(Bitmap src, boolean plainHead) {
        if (src == null)
            return null;
        List<Bitmap> ret = new ArrayList<Bitmap>(11);
        int topCropY = 0;
        if (plainHead)
            ret.add(null);
        else {
            ret.add(cropBitmap(src, 0, 0, imageWidth, topHeight));
            topCropY += topHeight;
        }
        int sliceWidth = imageWidth / 3;
        int cropX = 0;
        for (int i = 0; i < 9; i++) {
            ret.add(cropBitmap(src, cropX, topCropY, sliceWidth, sliceHeight));
            if ((i + 1) % 3 == 0) {
                topCropY += sliceHeight;
                cropX = 0;
            } else {
                cropX += sliceWidth;
            }
        }

        if (plainHead) {
            ret.add(null);
        } else {
            // The footer is cut from the image bottom, not from where the grid ended. With a 901
            // px image and the sizes above, rows end at 720 and the footer starts at 721, so one
            // row is dropped.
            ret.add(cropBitmap(src, 0, imageHeight - bottomHeight, imageWidth, bottomHeight));
        }
        return ret;
    }

    /**
     * Clamps the area to the source bounds. Returns null instead of throwing for a negative
     * origin, an empty size, an area outside the image, or out of memory.
     */
    private static Bitmap cropBitmap(Bitmap src, int cropX, int cropY, int cropWidth, int cropHeight) {
        if (src == null || cropX < 0 || cropY < 0 || cropWidth <= 0 || cropHeight <= 0)
            return null;
        int right = Math.min(cropX + cropWidth, src.getWidth());
        int bottom = Math.min(cropY + cropHeight, src.getHeight());
        if (right - cropX <= 0 || bottom - cropY <= 0)
            return null;
        try {
            return Bitmap.createBitmap(src, cropX, cropY, right - cropX, bottom - cropY);
        } catch (OutOfMemoryError error) {
            return null;
        }
    }
}
