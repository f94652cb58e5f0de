/*
 * Screen that hosts the browser settings: it hands its base class a new BrowserSettingFragment and
 * the settings title, and paints the window background after the base onCreate.
 */
package com.zenralix.parallel.ui.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

public class BrowserSettingActivity extends LBEContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.control_color_normal));
    }

    @Override
    protected final Fragment createFragment() {
        // A fresh fragment is built on each call.
        return BrowserSettingFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getResources().getString(R.string.pref_browser_title);
    }
}
