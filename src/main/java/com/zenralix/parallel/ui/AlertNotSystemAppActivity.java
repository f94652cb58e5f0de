/*
 * Covers the window with a background image and a non-cancelable dialog whose only exit is its
 * cancel button, which dismisses the dialog and finishes the activity. Back presses do nothing. A
 * long press on the dialog title sets the app_can_use_for_no_priv_app preference to true and shows
 * a toast.
 */
package com.zenralix.parallel.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;

public class AlertNotSystemAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        ImageView imageView = new ImageView(this);
        // The background bitmap is decoded against the screen's pixel width and height so it
        // matches the display.
        imageView.setImageBitmap(ViewUtils.decodeBitmap(getResources(), R.drawable.bg_alert_not_system_app, widthPixels, heightPixels));
        setContentView(imageView);
        final Dialog dialog = new Dialog(this, R.style.Theme_DAppCompat_Dialog);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_alert_not_system_app, null);
        dialog.setContentView(inflate);
        // With cancel disabled, neither back nor a tap outside can close the dialog.
        dialog.setCancelable(false);
        ((TextView) inflate.findViewById(R.id.alert_title)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                ConfigPreferences.getInstance().putBoolean2("app_can_use_for_no_priv_app", true);
                Toast.makeText(AlertNotSystemAppActivity.this, "you can use app now!!!", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        inflate.findViewById(R.id.all_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
                AlertNotSystemAppActivity.this.finish();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The padding is in raw pixels, 80 on the left and right and 40 on the top and bottom, so
        // the visible gap changes with screen density. The attributes are read and written back
        // unchanged.
        window.getDecorView().setPadding(80, 40, 80, 40);
        window.setAttributes(attributes);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Left empty so that back cannot close the activity behind the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the screen closes with no animation.
        overridePendingTransition(0, 0);
    }
}
