// Stand-in for the Facebook SDK (facebook-core) com.facebook.FacebookSdk. Initialising does
// nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
