package com.zenralix.parallel.ui.settings;

import android.os.Build;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.SpecialThanksActivity;

/**
 * Tells whether this device runs 64-bit apps, which decides whether 64-bit-only apps can be
 * cloned.
 */
public class Device64bitSupportActivity extends SpecialThanksActivity {
    @Override
    protected int getTitleRes() {
        return R.string.device_64bit_title;
    }

    @Override
    protected int getTextRes() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0 ? R.string.device_64bit_supported : R.string.device_64bit_unsupported;
    }
}
