/*
 * Forwards content change notifications for a preferences store to each listener registered on its
 * MultiProcessSharedPreferences. The last URI segment is passed as the changed key.
 */
package com.zenralix.parallel;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.util.HashSet;

final class SharedPreferencesObserver extends ContentObserver {
    private MultiProcessSharedPreferences outer;

    SharedPreferencesObserver(MultiProcessSharedPreferences outer, Handler handler) {
        super(handler);
        this.outer = outer;
    }

    public final void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Iterating over a copy lets a listener register or unregister during the callback without
        // a ConcurrentModificationException.
        for (SharedPreferences.OnSharedPreferenceChangeListener listener : new HashSet<>(this.outer.listeners.keySet())) {
            if (listener != null) {
                // A change on BASE_URI/settings/volume reports the key volume. A change on the
                // store URI itself reports the store name.
                listener.onSharedPreferenceChanged(this.outer, uri.getLastPathSegment());
            }
        }
    }
}
