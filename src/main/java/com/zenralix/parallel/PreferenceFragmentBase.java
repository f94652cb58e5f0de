package com.zenralix.parallel;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support-library fragment that shows framework preferences from an XML resource in a list, as
 * the framework's PreferenceFragment does for framework fragments.
 */
public abstract class PreferenceFragmentBase extends Fragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = new ListView(getActivity());
        this.listView.setId(android.R.id.list);
        bindPreferences();
        return this.listView;
    }

    @Override
    public void onDestroyView() {
        this.listView = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        this.preferenceScreen = this.preferenceManager.inflateFromResource(getActivity(), preferencesResId, this.preferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return this.preferenceScreen == null ? null : this.preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (this.listView != null && this.preferenceScreen != null) {
            this.preferenceScreen.bind(this.listView);
        }
    }
}
