// Stand-in for Google Play services SafetyNet (play-services-safetynet) com.google.android.gms.safetynet.SafetyNetApi.
// Attestation is not to be had here: it always answers that the API is unavailable, with no
// token, and calls no server.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SafetyNetApi {
    SafetyNetApi() {
    }

    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
        return new PendingResult<AttestationResult>(new AttestationResult());
    }

    public static final class AttestationResult {
        AttestationResult() {
        }

        public Status getStatus() {
            return new Status(Status.API_NOT_CONNECTED);
        }

        public String getJwsResult() {
            return null;
        }
    }
}
