/*
 * Base fragment that declines every back press by default and offers a helper for reading a color
 * from this fragment's resources.
 */
package com.zenralix.parallel.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment implements BackHandler {
    public final int getResColor(int resId) {
        return getResources().getColor(resId);
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
