package com.zenralix.parallel.ui.keyguard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.FingerprintHelper;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.service.KeyguardService;
import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * App lock settings: the pattern lock switch ("pattern_switcher"), fingerprint unlock
 * ("fingerprint_switcher", where the device reads one) and changing the pattern. Turning the lock
 * on with no pattern stored first asks for one.
 */
public class KeyguardSettingActivity extends LBEActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final int REQUEST_SET_PATTERN = 1;
    private SwitchCompat patternSwitch;
    private SwitchCompat fingerprintSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyguard_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitleOnly(getString(R.string.app_lock_title));
        ConfigPreferences.getInstance().putBoolean2("has_enter_applock", true);
        patternSwitch = (SwitchCompat) findViewById(R.id.pattern_switch);
        fingerprintSwitch = (SwitchCompat) findViewById(R.id.fingerprint_switch);
        if (!AdManager.AdPolicy.isFingerprintSupported(this) || !FingerprintHelper.getInstance(this).isAvailable()) {
            fingerprintSwitch.setVisibility(View.GONE);
        }
        findViewById(R.id.change_pattern).setOnClickListener(this);
        updateSwitches();
        patternSwitch.setOnCheckedChangeListener(this);
        fingerprintSwitch.setOnCheckedChangeListener(this);
    }

    private void updateSwitches() {
        boolean locked = KeyguardService.isPatternSwitcherEnabled();
        patternSwitch.setChecked(locked);
        fingerprintSwitch.setEnabled(locked);
        fingerprintSwitch.setChecked(ConfigPreferences.getInstance().getBooleanWithDefault("fingerprint_switcher"));
        findViewById(R.id.change_pattern).setEnabled(locked);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button == fingerprintSwitch) {
            ConfigPreferences.getInstance().putBoolean2("fingerprint_switcher", checked);
        } else if (checked && TextUtils.isEmpty(ConfigPreferences.getInstance().getString("app_lock_key", ""))) {
            startActivityForResult(KeyguardSetLockActivity.createIntent(this, R.string.pattern_set_title), REQUEST_SET_PATTERN);
        } else {
            setLocked(checked);
        }
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(KeyguardSetLockActivity.createIntent(this, R.string.app_lock_change_pattern), REQUEST_SET_PATTERN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PATTERN) {
            if (resultCode == RESULT_OK) {
                setLocked(true);
            } else {
                patternSwitch.setOnCheckedChangeListener(null);
                updateSwitches();
                patternSwitch.setOnCheckedChangeListener(this);
            }
        }
    }

    private void setLocked(boolean locked) {
        ConfigPreferences.getInstance().putBoolean2("pattern_switcher", locked);
        if (locked) {
            KeyguardService.start(this);
        }
        fingerprintSwitch.setEnabled(locked);
        findViewById(R.id.change_pattern).setEnabled(locked);
    }
}
