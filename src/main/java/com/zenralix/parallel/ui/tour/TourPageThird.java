package com.zenralix.parallel.ui.tour;

import android.os.Bundle;

import com.zenralix.parallel.R;

/**
 * The last still page of the tour.
 */
public class TourPageThird extends TourPageFirst {
    public static TourPageThird newInstance(Bundle bundle) {
        TourPageThird fragment = new TourPageThird();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getImageRes() {
        return R.drawable.tour_paper;
    }
}
