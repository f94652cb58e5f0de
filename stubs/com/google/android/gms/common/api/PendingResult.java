// Stand-in for Google Play services (play-services-basement) com.google.android.gms.common.api.PendingResult:
// here the result is always there already.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
