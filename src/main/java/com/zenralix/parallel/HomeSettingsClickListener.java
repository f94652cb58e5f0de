/*
 * Dispatches taps on the home settings list to the matching screen or action. The tapped item is
 * identified by its icon resource, so each entry's icon decides its behaviour. Most entries start
 * an activity through the fragment, and the help and privacy entries open URLs taken from string
 * resources. The VPN entry also clears a stored flag, swaps a toolbar menu icon and closes the
 * popup. Nothing is dispatched when the fragment has no activity or the item is null, but the
 * popup is still dismissed.
 */
package com.zenralix.parallel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.ui.SettingsActivity;
import com.zenralix.parallel.ui.SpeedModeSettingsActivity;
import com.zenralix.parallel.ui.keyguard.KeyguardSettingActivity;
import com.zenralix.parallel.ui.manager.NotificationManagementActivity;
import com.zenralix.parallel.ui.manager.StorageManagementActivity;
import com.zenralix.parallel.ui.proxy.ProxyConnectionActivity;
import com.zenralix.parallel.ui.settings.Device64bitSupportActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.OnListItemClickListener;

final class HomeSettingsClickListener implements OnListItemClickListener {
    private HomeFragment home;

    HomeSettingsClickListener(HomeFragment homeFragment) {
        home = homeFragment;
    }

    @Override
    public final void onItemClick(RecyclerView.Adapter adapter, int position, View parent) {
        // The adapter must be the settings adapter nested in SslTrustHelper; any other adapter
        // throws ClassCastException here.
        SslTrustHelper.SettingsAdapter settingsAdapter = (SslTrustHelper.SettingsAdapter)adapter;
        SettingsItem settingsItem = settingsAdapter.getItem(position);
        Activity activity = this.home.getActivity();
        if (activity != null && settingsItem != null) {
            // Icons act as identifiers, so two entries with the same icon behave the same. An icon
            // without a case does nothing here and only reaches the popup dismissal below.
            switch (settingsItem.getIconRes()) {
                case R.drawable.ic_popmenu_64bit:
                    this.home.startActivityClass(Device64bitSupportActivity.class);
                    break;
                // The facebook and rate entries share one branch: both open the follow page and
                // log a social click.
                case R.drawable.ic_popmenu_facebook:
                case R.drawable.ic_settings_rate:
                    HomeFragment.openFollowPage(this.home);
                    Analytics.logSocialClick();
                    break;
                case R.drawable.ic_popmenu_app_lock:
                    // When the stored has_enter_applock flag is false, the event records "red";
                    // once it is true, it records "no_red".
                    boolean appLockRedDot = !ConfigPreferences.getInstance().getBooleanWithDefault("has_enter_applock");
                    Analytics.logEvent("event_click_app_lock", Pair.create("hasRedDot", appLockRedDot ? "red": "no_red"));
                    this.home.startActivityClass(KeyguardSettingActivity.class);
                    break;
                case R.drawable.ic_popmenu_notification:
                    Analytics.logEvent("event_more_notification_manager");
                    this.home.startActivityClass(NotificationManagementActivity.class);
                    break;
                case R.drawable.ic_popmenu_vpn:
                    // When vpnAccess is false, the VPN entry does nothing beyond the popup
                    // dismissal at the end.
                    if (this.home.vpnAccess) {
                        Analytics.logEvent("event_menu_vpn_click");
                        ProxyConnectionActivity.start2(this.home.getActivity(), "fromHomePage");
                        // The flag is written only while it reads true, so taps after the first do
                        // not write it again.
                        if (ConfigPreferences.getInstance().getBooleanWithDefault("has_show_menu_proxy_red_dot")) {
                            ConfigPreferences.getInstance().putBoolean2("has_show_menu_proxy_red_dot", Boolean.FALSE.booleanValue());
                        }
                        if (this.home.toolbar != null && this.home.toolbar.getMenu() != null) {
                            // The item looked up is menu_settings, and its icon is replaced with
                            // w_ic_menu_vpn. postInvalidate then schedules a redraw of the
                            // toolbar.
                            MenuItem proxyMenuItem = this.home.toolbar.getMenu().findItem(R.id.menu_settings);
                            if (proxyMenuItem != null) {
                                proxyMenuItem.setIcon(this.home.getResources().getDrawable(R.drawable.w_ic_menu_vpn));
                            }
                            this.home.toolbar.postInvalidate();
                        }
                        // This path also calls onMenuDismissed on the fragment, which the general
                        // dismissal at the end of the method does not do.
                        if (this.home.menuPopup != null) {
                            this.home.menuPopup.dismiss();
                            HomeFragment.onMenuDismissed(this.home);
                        }
                    }
                    break;
                case R.drawable.ic_popmenu_settings:
                    this.home.startActivityClass(SettingsActivity.class);
                    break;
                case R.drawable.ic_popmenu_speed_mode:
                    this.home.startActivityClass(SpeedModeSettingsActivity.class);
                    break;
                case R.drawable.ic_popmenu_storage:
                    this.home.startActivityClass(StorageManagementActivity.class);
                    break;
                case R.drawable.ic_popmenu_help:
                    ViewUtils.openUrl(activity, activity.getString(R.string.url_help_center));
                    break;
                case R.drawable.ic_popmenu_privacy:
                    ViewUtils.openUrl(activity, activity.getString(R.string.url_privacy_policy));
                    break;
            }
        }
        // This runs for every tap, including when the fragment is detached or the item is null, so
        // an existing popup is always closed.
        if (this.home.menuPopup != null) {
            this.home.menuPopup.dismiss();
        }
    }
}
