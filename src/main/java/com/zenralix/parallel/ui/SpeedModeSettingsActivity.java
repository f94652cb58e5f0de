package com.zenralix.parallel.ui;

import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

/**
 * Container screen hosting the speed mode switch and its app list.
 */
public class SpeedModeSettingsActivity extends LBEContainerActivity {
    @Override
    protected final Fragment createFragment() {
        return SpeedModeFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.speed_mode_dialog_title);
    }
}
