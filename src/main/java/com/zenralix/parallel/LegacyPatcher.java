package com.zenralix.parallel;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;

/**
 * For the browser process on platforms before Android 4.4, whose CA store is too old for the
 * app's servers: HTTPS connections of the process trust the CA bundled in assets (SslTrustHelper).
 */
public final class LegacyPatcher {
    private LegacyPatcher() {
    }

    public static void apply(Context context) {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(SslTrustHelper.getInstance(context).createSslSocketFactory());
        } catch (RuntimeException e) {
            // Without the bundled CA the platform's trust store stays in use.
            e.printStackTrace();
        }
    }
}
