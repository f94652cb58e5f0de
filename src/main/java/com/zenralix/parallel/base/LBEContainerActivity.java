/*
 * Activity shell that inflates a toolbar layout, sets the toolbar title from the subclass, and
 * shows one content fragment supplied by createFragment. The fragment is added under a fixed tag
 * only on first creation. After recreation the fragment manager restores it, and the same tag is
 * used to find it again, so getContentFragment works in both cases.
 */
package com.zenralix.parallel.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zenralix.parallel.R;

public abstract class LBEContainerActivity extends LBEActivity {
    private Fragment contentFragment;
    private Toolbar toolbar;

    protected abstract Fragment createFragment();

    protected abstract String getToolbarTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_actionbar_container);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        setTitleOnly(getToolbarTitle());
        // Adding only when there is no saved state prevents a second copy of the fragment after a
        // configuration change.
        if (savedInstanceState == null) {
            this.contentFragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, this.contentFragment, "single_fragment").commit();
            return;
        }
        // May return null if the restored manager holds no fragment under this tag.
        this.contentFragment = getSupportFragmentManager().findFragmentByTag("single_fragment");
    }

    public final Fragment getContentFragment() {
        return this.contentFragment;
    }
}
