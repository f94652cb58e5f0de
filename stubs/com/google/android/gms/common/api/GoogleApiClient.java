// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.api.GoogleApiClient.
// Google Play services are not to be had here: connecting answers SERVICE_MISSING at once.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {
    private GoogleApiClient() {
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
