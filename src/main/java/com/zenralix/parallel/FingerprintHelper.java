package com.zenralix.parallel;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Tells whether the device can unlock with a fingerprint: a sensor is present and at least one
 * finger is enrolled.
 */
public final class FingerprintHelper {
    private static FingerprintHelper instance;
    private final FingerprintManagerCompat manager;

    private FingerprintHelper(Context context) {
        manager = FingerprintManagerCompat.from(context.getApplicationContext());
    }

    public static synchronized FingerprintHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintHelper(context);
        }
        return instance;
    }

    public boolean isAvailable() {
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
