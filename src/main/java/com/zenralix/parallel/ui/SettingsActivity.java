package com.zenralix.parallel.ui;

import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

/**
 * Container screen hosting the settings list.
 */
public class SettingsActivity extends LBEContainerActivity {
    @Override
    protected final Fragment createFragment() {
        return SettingsFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.menu_settings);
    }
}
