/*
 * Settings screen for the swipe gesture. The container activity hosts the fragment from
 * createFragment and shows the title from getToolbarTitle.
 */
package com.zenralix.parallel.ui;

import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

/**
 * 手势设置
 */

public class GestureSettingsActivity extends LBEContainerActivity {
    @Override
    protected final Fragment createFragment() {
        return GestureSettingsFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.settings_swipe_gesture);
    }
}
