package com.zenralix.parallel;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
<<<<<<< HEAD
 * Tells whether the device can unlock with a fingerprint: a sensor is present and at least one
 * finger is enrolled.
 */
public final class FingerprintHelper {
    private static FingerprintHelper instance;
    private final FingerprintManagerCompat manager;

    private FingerprintHelper(Context context) {
        manager = FingerprintManagerCompat.from(context.getApplicationContext());
=======
 * Whether the device can unlock with a fingerprint: a sensor is there and at least one finger is
 * enrolled. Asked afresh on each call, so enrolling or removing fingers takes effect at once.
 */
public final class FingerprintHelper {
    private static FingerprintHelper instance;
    private final FingerprintManagerCompat fingerprintManager;

    private FingerprintHelper(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context.getApplicationContext());
>>>>>>> issue-12
    }

    public static synchronized FingerprintHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintHelper(context);
        }
        return instance;
    }

<<<<<<< HEAD
    public boolean isAvailable() {
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
=======
    public final boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
>>>>>>> issue-12
    }
}
