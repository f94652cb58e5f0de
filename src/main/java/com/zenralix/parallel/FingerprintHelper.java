package com.zenralix.parallel;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can unlock with a fingerprint: a sensor is there and at least one finger is
 * enrolled. Asked afresh on each call, so enrolling or removing fingers takes effect at once.
 */
public final class FingerprintHelper {
    private static FingerprintHelper instance;
    private final FingerprintManagerCompat fingerprintManager;

    private FingerprintHelper(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context.getApplicationContext());
    }

    public static synchronized FingerprintHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintHelper(context);
        }
        return instance;
    }

    public final boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }
}
