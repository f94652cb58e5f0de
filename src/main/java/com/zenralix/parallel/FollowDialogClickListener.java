/*
 * Click handler for the follow dialog's follow button. It logs the click, asks the home fragment
 * to open the follow page, and then dismisses the fragment's facebookDialog.
 */
package com.zenralix.parallel;

import android.view.View;

final class FollowDialogClickListener implements View.OnClickListener {
    private HomeFragment home;

    FollowDialogClickListener(final HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logClick("event_follow_dialog_click_follow");
        HomeFragment.openFollowPage(home);
        home.facebookDialog.dismiss();
    }
}
