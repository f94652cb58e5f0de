package com.zenralix.parallel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * The target of the folder shortcut: shows the apps the folder holds (the packages stored under
 * FIELD_SHORTCUT_INDEX_INFO, "a;b;") and launches the chosen clone.
 */
public final class ShortcutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String joined = ConfigPreferences.getInstance().getString("FIELD_SHORTCUT_INDEX_INFO", "");
        PackageManager pm = getPackageManager();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setPadding(padding, padding, padding, padding);
        for (String packageName : joined.split(";")) {
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                TextView item = new TextView(this);
                item.setText(info.loadLabel(pm));
                item.setGravity(Gravity.CENTER);
                item.setPadding(padding, padding, padding, padding);
                Drawable icon = info.loadIcon(pm);
                icon.setBounds(0, 0, iconSize, iconSize);
                item.setCompoundDrawables(null, icon, null, null);
                item.setTag(packageName);
                item.setOnClickListener(this);
                grid.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (PackageManager.NameNotFoundException e) {
                // An app removed from the device since the folder was made is left out.
            }
        }
        if (grid.getChildCount() == 0) {
            finish();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(grid).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        MiddlewareActivity.launchPackage(this, DAApp.getInstance().getMdServerFlag(), (String) view.getTag(), "shortcut");
        finish();
    }
}
