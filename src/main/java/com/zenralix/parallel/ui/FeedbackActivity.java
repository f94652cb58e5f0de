/*
 * Hosts the feedback screen as a ViewPager page with its tab strip hidden. onCreate builds a
 * FeedbackPagerAdapter from a single title, so the pager holds one FeedbackFragment page. The
 * activity listens to page changes so it can hide that fragment's keyboard while swiping. On back,
 * it asks the fragment whether an email has been entered and, if so, asks for confirmation before
 * discarding it.
 */
package com.zenralix.parallel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.TagedFragmentPagerAdapter;

public class FeedbackActivity extends LBEActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private FeedbackPagerAdapter pagerAdapter;

    private int pageIndex = 0;
    private boolean helpPageSeen = false;

    /**
     * SINGLE_TOP reuses an instance that is already on top. NEW_TASK is added only for
     * non-activity contexts, which cannot start an activity without it.
     */
    public static void start(Context context, String launchSource) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_LAUNCH_SOURCE", launchSource);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_feedback);
        // start() does not put EXTRA_PAGE_INDEX, so launches through it open page 0.
        pageIndex = getIntent().getIntExtra("EXTRA_PAGE_INDEX", 0);
        // The launch source goes to analytics as given and is null when the extra is absent.
        Analytics.logFeedbackSource(getIntent().getStringExtra("EXTRA_LAUNCH_SOURCE"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitleOnly(getString(R.string.feedback));

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs are still wired to the pager below but stay hidden, because there is only one
        // page.
        tabLayout.setVisibility(View.GONE);

        // The adapter's page count is this array's length, so one title means one page.
        String[] titles = new String[]{
                getString(R.string.feedback)
        };

        pagerAdapter = new FeedbackPagerAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll callback, so the keyboard closes as soon as a swipe starts. The
        // null check covers a position for which the adapter returns no fragment.
        final Fragment fragment = pagerAdapter.getFragment(position);
        if (fragment != null && fragment instanceof FeedbackFragment) {
            ((FeedbackFragment) fragment).hideKeyboard();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            ConfigPreferences.getInstance().putBoolean2("has_see_help_page", true);
            if (!helpPageSeen) {
                helpPageSeen = true;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // The discard prompt applies only on the first page, and only when its FeedbackFragment
        // reports email input. In every other case back falls through to the default handling.
        if (viewPager.getCurrentItem() == 0) {
            Fragment fragment = pagerAdapter.getFragment(0);
            if (fragment != null && fragment instanceof FeedbackFragment) {
                if (((FeedbackFragment) fragment).hasEmailInput()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.feedback_discard_confirm)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    FeedbackActivity.this.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    // Returning keeps the activity open. It then finishes only through the
                    // dialog's OK button, while Cancel just closes the dialog.
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.onActivityDestroyed(this);
    }

    final class FeedbackPagerAdapter extends TagedFragmentPagerAdapter {
        private String[] titles;

        public FeedbackPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public final long getItemId(int position) {
            // Item ids equal positions. This stays stable because the titles array never changes
            // after construction.
            return position;
        }

        @Override
        public final Fragment getItem(int position) {
            // Only position 0 builds a fragment. getCount is 1 here, so the pager never asks for
            // another position.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FeedbackFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public final int getCount() {
            return titles.length;
        }
    }
}
