/*
 * Handles a shortcut-deleted broadcast by removing the named package from the SDK and from the
 * saved session set. Intents with another action or an empty packageName extra are ignored.
 * Deletion goes through ContentResolver.call to the SDK's provider; any failure is printed and
 * swallowed, so the set cleanup still runs. The set is saved again only when the name was actually
 * in it.
 */
package com.zenralix.parallel.sdkui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ShortCutDeletedReceiver extends BroadcastReceiver {

    static {
        ShortCutDeletedReceiver.class.getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action) ||
                !action.equals("com.vapp.shortcut.deleted")) {
            return;
        }

        String packageName = intent.getStringExtra("packageName");
        System.out.println("ShortCutDeletedReceiver package name=" + packageName);
        if (!TextUtils.isEmpty(packageName)) {
            // 删除
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.parse("content://com.vapp.aide.intl.sdk");
                resolver.call(uri, "delete_package", packageName, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // 剔除掉缓存中的包名
            ArrayList<String> paks = new ArrayList<>();
            AppHelper.loadDualSet(paks);
            if (paks.size() != 0) {
                if (paks.remove(packageName)) {
                    AppHelper.saveDualSet(paks);
                }
            }
        }
    }
}
