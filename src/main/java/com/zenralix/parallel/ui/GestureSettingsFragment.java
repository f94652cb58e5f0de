package com.zenralix.parallel.ui;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.service.GestureService;
import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * The edge-swipe switch (preference "swipe_gesture_switcher"); GestureService follows the
 * preference once it runs.
 */
public final class GestureSettingsFragment extends BaseFragment implements View.OnClickListener {
    private SwitchCompat toggle;

    public static GestureSettingsFragment newInstance() {
        return new GestureSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View row = inflater.inflate(R.layout.list_item_app_toggle, container, false);
        row.findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.title)).setText(R.string.gesture_switch);
        toggle = (SwitchCompat) row.findViewById(R.id.toggle);
        toggle.setVisibility(View.VISIBLE);
        toggle.setClickable(false);
        toggle.setChecked(ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher"));
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        boolean enabled = !toggle.isChecked();
        toggle.setChecked(enabled);
        ConfigPreferences.getInstance().putBoolean2("swipe_gesture_switcher", enabled);
        if (enabled) {
            GestureService.showDetector(getActivity());
        }
    }
}
