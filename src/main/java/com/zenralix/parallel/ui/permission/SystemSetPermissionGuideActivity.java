/*
 * Guides the user to system settings for permissions that are still denied. updatePermissionViews
 * reads the denied list. With none left it sends RESULT_OK to the receiver and finishes. With more
 * than two it shows a three-column grid through PermissionItemAdapter. With one or two it inflates
 * cells into a LinearLayout row. The grant button opens the app's settings page, and the loaded
 * flag, cleared in onPause and checked in onResume, makes the list reload when the user comes
 * back.
 */
package com.zenralix.parallel.ui.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.PermissionUtils;

import java.util.ArrayList;

public class SystemSetPermissionGuideActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The request code for the settings screen; the refresh after returning comes from onResume
     * through the loaded flag.
     */
    private static final int REQUEST_TYPE_APPLICATION_DETAILS = 22;
    private PermissionItemAdapter adapter;
    private Button grantButton;
    /**
     * True while the views match the last denied-list read; onPause sets it back to false.
     */
    private boolean loaded = false;
    private LinearLayout container;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;

    private ResultReceiver receiver;

    /**
     * Back press does nothing. In this class the screen finishes once updatePermissionViews finds
     * no denied permissions.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        final Intent intent = this.getIntent();
        if ((intent != null)) {
            final ResultReceiver receiver = intent.getParcelableExtra("extra_receiver");
            this.receiver = receiver;
        }
        this.setContentView(R.layout.activity_system_set_guide);
        this.grantButton = (Button) findViewById(R.id.btn_guide_grant);
        this.grantButton.setOnClickListener(this);
        this.container = ((LinearLayout) this.findViewById(R.id.guide_button_0));
        this.recyclerView = ((RecyclerView) this.findViewById(R.id.guide_recyclerview));
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.adapter = new PermissionItemAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
        // The first load happens here and sets loaded, so the onResume that follows creation does
        // not load again.
        updatePermissionViews();
    }

    /**
     * 更新权限项
     */
    private void updatePermissionViews() {
        this.loaded = true;
        final ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(this.getApplicationContext());
        // A null list is treated as everything granted.
        if ((deniedPermissions == null)) {
            if (this.receiver != null) {
                this.receiver.send(Activity.RESULT_OK, null);
            }
            this.finish();
        } else if ((deniedPermissions.size() > 2)) {
            // Visibility changes only when it differs from the target, skipping redundant calls.
            if ((this.container.getVisibility() != View.GONE)) {
                this.container.setVisibility(View.GONE);
            }
            if ((this.recyclerView.getVisibility() != View.VISIBLE)) {
                this.recyclerView.setVisibility(View.VISIBLE);
            }
            this.adapter.setItems(deniedPermissions);
        } else {
            if ((this.container.getVisibility() != View.VISIBLE)) {
                this.container.setVisibility(View.VISIBLE);
            }
            if ((this.recyclerView.getVisibility() != View.GONE)) {
                this.recyclerView.setVisibility(View.GONE);
            }

            // Clears earlier cells so that each refresh rebuilds the row instead of appending
            // duplicates.
            if ((this.container.getChildCount() != 0)) {
                this.container.removeAllViews();
            }

            final int size = deniedPermissions.size();
            int index = 0;
            for (final String permission : deniedPermissions) {
                // The inflater is created on first need and kept for later refreshes.
                if ((this.inflater == null)) {
                    this.inflater = LayoutInflater.from(this);
                }
                final PermissionViewHolder holder = new PermissionViewHolder(this.inflater.inflate(R.layout.view_permission_item, null));
                PermissionItemAdapter.bindPermission(holder, permission);
                // With two cells, the second gets a left margin of hxy_x180 to space it from the
                // first. A single cell, or the first of two, uses default params.
                if ((size == 2) && (index == 1)) {
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(this.getResources().getDimensionPixelSize(R.dimen.hxy_x180), 0, 0, 0);
                    this.container.addView(holder.itemView, params);
                } else {
                    this.container.addView(holder.itemView);
                }
                index++;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.loaded) {
            this.updatePermissionViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.loaded = false;
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(final View v) {
        // Opens the system app-details page for this package, where the user can switch
        // permissions on.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        this.startActivityForResult(intent, REQUEST_TYPE_APPLICATION_DETAILS);
    }
}
