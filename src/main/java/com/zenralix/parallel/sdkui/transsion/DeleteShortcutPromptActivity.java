/*
 * Has no screen of its own: onCreate reads a package name from the launching intent, calls the
 * delete_package method on a fixed content provider with it, and finishes at once. Any Throwable
 * from the provider call is printed and ignored, so finish is always reached.
 */
package com.zenralix.parallel.sdkui.transsion;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeleteShortcutPromptActivity extends Activity {

    private Uri providerUri;
    private ContentResolver resolver;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        providerUri = Uri.parse("content://com.vapp.aide.intl.sdk");
        resolver = getContentResolver();

        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("extra_shortcut_package_name")){
                // packageName stays null when the extra is missing, and the provider is still
                // called with that null argument.
                packageName = intent.getStringExtra("extra_shortcut_package_name");
            }
        }

        try {
            resolver.call(providerUri, "delete_package", packageName, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        finish();
    }
}
