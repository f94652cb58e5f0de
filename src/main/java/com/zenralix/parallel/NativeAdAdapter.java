/*
 * Native adapter contract; unlike the other adapters, its request takes NativeMediationAdRequest,
 * which carries native options and template ids.
 */
package com.zenralix.parallel;

import android.content.Context;
import com.google.android.gms.ads.mediation.LibraryRelinker;
import android.os.Bundle;

public interface NativeAdAdapter extends AdLifecycle{
   void requestNativeAd(Context context, LibraryRelinker.Callback callback, Bundle params, NativeMediationAdRequest request, Bundle extras);
}
