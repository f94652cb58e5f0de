/*
 * Calls a content provider method and acquires provider clients, choosing the API by platform
 * version and retrying briefly. On API 17 and later, call gets a ContentProviderClient from
 * acquireContentProviderClient and releases it in finally; earlier versions go straight through
 * ContentResolver.call. Both acquire overloads try once, then retry up to five times with 100 ms
 * between tries. This gives a provider that is still starting about half a second to appear before
 * null is returned.
 */
package com.zenralix.doubleagent.utility;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class ContentProviderCompat {

    public static Bundle call(Context context, final Uri uri,
                              final String method,
                              final String arg,
                              final Bundle extras) {
        // On this path any exception is printed and turns into a null result. That includes the
        // exception client.call throws when no client could be acquired after all retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentProviderClient client = null;
            Bundle result = null;
            try {
                client = acquireContentProviderClient(context, uri);
                result = client.call(method, arg, extras);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client is released only when one was acquired. Release runs even when the
                // call throws, so the provider reference is not held.
                if (client != null)
                    client.release();
            }
            return result;
        } else {
            // Here nothing is caught, so exceptions from the resolver reach the caller.
            return context.getContentResolver().call(uri, method, arg, extras);
        }
    }

    public static ContentProviderClient acquireContentProviderClient(Context context, Uri uri) {
        ContentProviderClient contentProviderClient = acquireContentProviderClientCompat(context, uri);
        if (contentProviderClient == null) {
            // In the worst case this makes six attempts and sleeps 500 ms in total on the calling
            // thread, which blocks for that time.
            for (int i = 0; i < 5; i++) {
                if (contentProviderClient == null) {
                    SystemClock.sleep(100);
                    contentProviderClient = acquireContentProviderClientCompat(context, uri);
                } else
                    break;
            }
        }
        return contentProviderClient;
    }

    private static ContentProviderClient acquireContentProviderClientCompat(Context context, Uri uri) {
        // An unstable client, available from API 16, lets the caller keep running if the
        // provider's process dies rather than being killed with it. Older versions only offer the
        // stable acquire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return context.getContentResolver().acquireUnstableContentProviderClient(uri);
        else
            return context.getContentResolver().acquireContentProviderClient(uri);
    }

    /**
     * Uses the same retry scheme as the Uri overload, but looks the provider up by its authority
     * string.
     */
    public static ContentProviderClient acquireContentProviderClient(Context context, String auth) {
        ContentProviderClient contentProviderClient = acquireContentProviderClientCompat(context, auth);
        if (contentProviderClient == null) {
            for (int i = 0; i < 5; i++) {
                if (contentProviderClient == null) {
                    SystemClock.sleep(100);
                    contentProviderClient = acquireContentProviderClientCompat(context, auth);
                } else
                    break;
            }
        }
        return contentProviderClient;
    }

    private static ContentProviderClient acquireContentProviderClientCompat(Context context, String auth) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return context.getContentResolver().acquireUnstableContentProviderClient(auth);
        else
            return context.getContentResolver().acquireContentProviderClient(auth);
    }
}
