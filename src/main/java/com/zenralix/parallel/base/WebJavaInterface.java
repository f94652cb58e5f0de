package com.zenralix.parallel.base;

import android.content.Context;

/**
 * The object pages reach as "parallel_app". The app's own code calls nothing on it, so it offers
 * pages no methods: no page script can reach the app through it.
 */
final class WebJavaInterface {
    private final Context context;

    WebJavaInterface(Context context) {
        this.context = context;
    }
}
