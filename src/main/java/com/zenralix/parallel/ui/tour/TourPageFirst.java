package com.zenralix.parallel.ui.tour;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenralix.parallel.R;

/**
 * A still page of the tour: its picture rises and fades in below the header space, stays a
 * moment, and the tour moves on.
 */
public class TourPageFirst extends TourAnimationFragment implements Runnable {
    public static TourPageFirst newInstance(Bundle bundle) {
        TourPageFirst fragment = new TourPageFirst();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected int getImageRes() {
        return R.drawable.tour_card;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FinishListener) {
            listener = (FinishListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ImageView image = new ImageView(inflater.getContext());
        image.setImageResource(getImageRes());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        params.topMargin = getArguments() != null ? getArguments().getInt("EXTRA_TOP_HEIGHT") : 0;
        root.addView(image, params);
        image.setAlpha(0f);
        image.setTranslationY(100f);
        image.animate().alpha(1f).translationY(0f).setDuration(600).setInterpolator(reboundInterpolator);
        root.postDelayed(this, 2000);
        return root;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onNextPage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getView().removeCallbacks(this);
        listener = null;
    }
}
