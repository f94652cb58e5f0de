package com.zenralix.parallel.ui;

import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

/**
 * The guides page: the help page whose address the server gives, in a web view.
 */
public class RaiderActivity extends LBEContainerActivity {
    @Override
    protected final Fragment createFragment() {
        return ProgressWebFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.settings_guides);
    }
}
