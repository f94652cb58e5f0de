package com.zenralix.parallel.ui.keyguard;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Listens for a fingerprint on the lock screen and passes the outcome to one callback. Each
 * startListening opens a new authentication; stopListening cancels the open one.
 */
public final class FingerprintManager {
    private final FingerprintManagerCompat manager;
    private CancellationSignal cancellationSignal;
    private FingerprintCallback callback;

    public FingerprintManager(Context context) {
        manager = FingerprintManagerCompat.from(context);
    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    public void startListening() {
        stopListening();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (callback != null) {
                    callback.onAuthenticationError(errMsgId, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                if (callback != null) {
                    callback.onAuthenticationHelp(helpString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (callback != null) {
                    callback.onAuthenticationSucceeded();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (callback != null) {
                    callback.onAuthenticationFailed();
                }
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public abstract static class FingerprintCallback {
        public abstract void onAuthenticationError(int errorCode, CharSequence message);

        public abstract void onAuthenticationHelp(CharSequence message);

        public abstract void onAuthenticationSucceeded();

        public abstract void onAuthenticationFailed();
    }
}
