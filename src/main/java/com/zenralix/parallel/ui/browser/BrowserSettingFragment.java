/*
 * Presents two browser checkbox settings stored in ConfigPreferences under browser_clear and
 * browser_confirm. onCreate loads the preference XML, finds both boxes by their string-resource
 * keys and makes this fragment their change listener. It then seeds each box's checked state and
 * on/off summary from the stored value. Each click reaches onPreferenceChange, which flips the box
 * itself, refreshes its summary, saves the new value and logs an analytics event.
 */
package com.zenralix.parallel.ui.browser;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.PreferenceFragmentBase;
import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ConfigPreferences;

public final class BrowserSettingFragment extends PreferenceFragmentBase implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference confirmPreference;
    private CheckBoxPreference clearPreference;

    public static BrowserSettingFragment newInstance() {
        BrowserSettingFragment browserSettingFragment = new BrowserSettingFragment();
        // No arguments are needed; all state is read from ConfigPreferences in onCreate.
        browserSettingFragment.setArguments(null);
        return browserSettingFragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.pref_browser);
        // Both keys must name CheckBoxPreference entries in R.xml.pref_browser, or the cast here
        // or the listener calls below throw.
        this.clearPreference = (CheckBoxPreference) findPreference(getString(R.string.browser_clear));
        this.confirmPreference = (CheckBoxPreference) findPreference(getString(R.string.browser_confirm));
        this.clearPreference.setOnPreferenceChangeListener(this);
        this.confirmPreference.setOnPreferenceChangeListener(this);
        // Setting the state from code does not trigger the change listener, so these seeding calls
        // store and log nothing.
        this.clearPreference.setChecked(ConfigPreferences.getInstance().getBooleanWithDefault("browser_clear"));
        this.confirmPreference.setChecked(ConfigPreferences.getInstance().getBooleanWithDefault("browser_confirm"));
        this.confirmPreference.setSummary(ConfigPreferences.getInstance().getBooleanWithDefault("browser_confirm") ? getString(R.string.on_) : getString(R.string.off));
        this.clearPreference.setSummary(ConfigPreferences.getInstance().getBooleanWithDefault("browser_clear") ? getString(R.string.on_) : getString(R.string.off));
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Identity comparison works because both fields hold the exact instances registered in
        // onCreate.
        if (this.clearPreference == preference) {
            // Example: an unchecked box becomes checked, its summary reads on, and true is stored
            // and logged.
            this.clearPreference.setChecked(!this.clearPreference.isChecked());
            this.clearPreference.setSummary(getString(this.clearPreference.isChecked() ? R.string.on_ : R.string.off));
            ConfigPreferences.getInstance().putBoolean2("browser_clear", this.clearPreference.isChecked());
            Analytics.logEvent("event_browser_setting_page_clear_change", this.clearPreference.isChecked());
        } else if (this.confirmPreference == preference) {
            this.confirmPreference.setChecked(!this.confirmPreference.isChecked());
            this.confirmPreference.setSummary(getString(!this.confirmPreference.isChecked() ? R.string.off : R.string.on_));
            ConfigPreferences.getInstance().putBoolean2("browser_confirm", this.confirmPreference.isChecked());
            Analytics.logEvent("event_browser_setting_page_exit_change", this.confirmPreference.isChecked());
        }
        // the checked state is toggled above, so the change itself is rejected
        return false;
    }
}
