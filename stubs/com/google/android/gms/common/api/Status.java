// Stand-in for Google Play services (play-services-basement) com.google.android.gms.common.api.Status.
package com.google.android.gms.common.api;

public final class Status {
    /** CommonStatusCodes.API_NOT_CONNECTED. */
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return null;
    }
}
