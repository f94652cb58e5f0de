/*
 * Checks and requests a runtime permission held by another app. The check calls a method on that
 * app's content provider. The request starts that app's permission activity, passing along a
 * ResultReceiver for the answer.
 */
package com.zenralix.parallel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.ResultReceiver;

public final class PermissionClient {
    private final Uri authorityUri = Uri.parse("content://com.vapp.aide.intl.sdk");
    private final ContentResolver resolver;

    public PermissionClient(Context context) {
        this.resolver = context.getContentResolver();
    }

    public final boolean isPermissionGranted() {
        try {
            // Any failure, including a missing provider or a null result bundle, yields false.
            return this.resolver.call(this.authorityUri, "check_runtime_permission", null, null).getBoolean("extra_auth_state");
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void requestPermission(Context context, ResultReceiver receiver) {
        Intent intent = new Intent();
        intent.setClassName("com.vapp.aide.intl", "com.zenralix.parallel.ui.permission.PermissionRequestActivity");
        // The Parcel round trip turns the receiver into a plain ResultReceiver that forwards to
        // the original through its binder, so the other process can unparcel it without this app's
        // subclass; setDataPosition(0) rewinds before reading back.
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver newReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.putExtra("extra_receiver", newReceiver);
        context.startActivity(intent);
    }
}
