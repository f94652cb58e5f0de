/*
 * Hosts a VolunteerFragment under a toolbar titled with the R.string.email text, and the toolbar's
 * home button closes the activity.
 */
package com.zenralix.parallel.ui.volunteer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;

public class VolunteerActivity extends LBEActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lbesec_activity_edit);
        toolbar = (Toolbar) findViewById(R.id.unified_toolbar);
        setSupportActionBar(toolbar);
        setTitleOnly(getResources().getString(R.string.email));
        VolunteerFragment fragment =
            (VolunteerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // After a configuration change the fragment manager restores the existing fragment. Adding
        // only when none is found prevents a second copy on top.
        if (fragment == null) {
            fragment = VolunteerFragment.newInstance();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_content, fragment);
            ft.commit();
        }
        // The background is set on the decor view so the whole window uses the settings color.
        getWindow().getDecorView().setBackgroundResource(R.color.settings_background);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Returning true marks home as handled; other items go to the superclass.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
