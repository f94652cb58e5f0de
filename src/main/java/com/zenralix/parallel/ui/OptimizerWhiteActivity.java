/*
 * Hosts a new OptimizerWhiteFragments instance in the LBEContainerActivity shell, titled with the
 * da_optimizer_white_list string.
 */
package com.zenralix.parallel.ui;

import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

public class OptimizerWhiteActivity extends LBEContainerActivity {
    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.da_optimizer_white_list);
    }

    @Override
    protected final Fragment createFragment() {
        return OptimizerWhiteFragments.newInstance();
    }
}
