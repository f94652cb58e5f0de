/*
 * Hosts the notification list screen inside the shared container activity, which takes its
 * fragment from createFragment and its toolbar title from getToolbarTitle.
 */
package com.zenralix.parallel.service.statusbar.viewer;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEContainerActivity;

public class DANotificationPanel extends LBEContainerActivity {
    @Override
    protected final Fragment createFragment() {
        return NotificationListFragment.newInstance();
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.notification_panel_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow logs a back event and closes the screen, consuming the click;
        // every other item goes to the base class.
        if (menuItem.getItemId() == android.R.id.home) {
            Analytics.logEvent("event_notification_back");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
