// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.api.Api:
// names an API a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
}
