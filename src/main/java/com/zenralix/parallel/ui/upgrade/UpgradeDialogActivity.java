/*
 * Shows the stored self-update details in a dialog, and the activity finishes once that dialog is
 * dismissed. onCreate reads the "self_update_info" JSON from ConfigPreferences and fills an
 * inflated view with its title and description. For update_action 1 it builds an AppDialog whose
 * upgrade button may start a download. A forced upgrade hides the "later" link and cannot be
 * cancelled. Otherwise the link records the offered version so UpgradeIntentService stops
 * notifying about it. Every failure path calls finish.
 */
package com.zenralix.parallel.ui.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.R;
import com.zenralix.parallel.model.UpdateInfo;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.dialog.AppDialog;

public class UpgradeDialogActivity extends Activity {
    /**
     * Set in onCreate before the dialog exists, so notifyClickListener can assume it is non-null
     * when the link is tapped.
     */
    private UpdateInfo updateInfo;
    /**
     * Assigned in either forced or optional branch; the show listener and notifyClickListener both
     * read it.
     */
    AppDialog dialog;

    /**
     * Finishing on dismiss ties the activity's lifetime to the dialog, whichever button or cancel
     * closed it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            finish();
        }
    };
    private View.OnClickListener notifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // UpgradeIntentService skips its notification while this stored code equals the
            // server's version code.
            ConfigPreferences.getInstance().putInt2("version_notify_recorded",
                updateInfo.getServerInfo().getVersionCode());

            // Re-reads the stored JSON rather than reusing updateInfo, so only the notify flag
            // changes in what is written back.
            UpdateInfo su = UpdateInfo.parseJsonString(
                ConfigPreferences.getInstance().getStringWithDefault("self_update_info"));

            // When the stored JSON is gone or unparseable, a blank record is written instead; the
            // line after sets notifyUpdate to false in both cases.
            if (su == null) {
                su = new UpdateInfo();
                su.setNotifyUpdate(true);
            }
            su.setNotifyUpdate(false);

            ConfigPreferences.getInstance().putString2("self_update_info", UpdateInfo.toJsonString(su));
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A launch with no intent has no action to act on.
        if (intent == null) {
            finish();
            return;
        }

        try {
            // A missing extra gives 0, which reaches the default branch and finishes without
            // showing anything.
            final int action = intent.getIntExtra("update_action", 0);
            updateInfo =
                UpdateInfo.parseJsonString(ConfigPreferences.getInstance().getStringWithDefault("self_update_info"));
            // Without stored update info there is no title or description to show.
            if (updateInfo == null) {
                finish();
                return;
            }
            UpdateInfo.ServerInfo serverInfo = updateInfo.getServerInfo();
            final View view = LayoutInflater.from(this).inflate(R.layout.lbesec_layout_upgrade_dialog_content, null);
            final TextView upgradeTextView = (TextView) view.findViewById(R.id.tv_upgrade);
            ((TextView) view.findViewById(R.id.tv_version)).setText(serverInfo.getTitle());
            upgradeTextView.setText(serverInfo.getDescription());

            // setTextDirection only exists from API 17, so older devices keep the default
            // direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                upgradeTextView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                ((TextView) view.findViewById(R.id.tv_version)).setTextDirection(View.TEXT_DIRECTION_LOCALE);
            }
            switch (action) {
            case 1:
                // Stores the show time in milliseconds under "last_show_time_upgrade_dialog".
                ConfigPreferences.getInstance().putLong2("last_show_time_upgrade_dialog", System.currentTimeMillis());
                final UpdateInfo.ServerInfo info = updateInfo.getServerInfo();
                final TextView tvLater = (TextView) view.findViewById(R.id.tv_later);
                final AppDialog.AppDialogBuilder adb = new AppDialog.AppDialogBuilder(this)
                    .setIcon(R.drawable.icon_logo).setView(view).setPositiveButton(R.string.text_upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The dialog is dismissed even when canDownload refuses, so a tap
                            // always closes the activity.
                            if (AdManager.AdPolicy.canDownload(UpgradeDialogActivity.this, info.getDownloadSize(), true)) {
                                AdManager.AdPolicy.startDownload(
                                    AdManager.AdPolicy.buildDownloadInfo(UpgradeDialogActivity.this, info), 2, info);
                            }
                            dialog.dismiss();
                        }
                    });

                // With cancel and outside-touch disabled and "later" hidden, the upgrade button is
                // the only way to close a forced dialog.
                if (info.isForceUpgrade()) {
                    tvLater.setVisibility(View.GONE);
                    dialog = adb.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    // show above other apps when the system alert window is allowed
                    if (ViewUtils.canShowOverlay(this) && dialog.getWindow() != null) {
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                } else {
                    // OR-ing UNDERLINE_TEXT_FLAG into the current flags adds an underline without
                    // clearing the paint's other flags.
                    dialog = adb.setTitle("").create();
                    tvLater.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | tvLater.getPaint().getFlags());
                    tvLater.setOnClickListener(notifyClickListener);
                }
                break;
            default:
                finish();
                return;
            }
            // The positive button is styled in onShow, once the dialog is showing, rather than at
            // build time. getColor with a theme is used from API 23, and the older overload before
            // that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface di) {
                    final Button btn = dialog.controller.getPositiveButton();
                    final Resources resources = getResources();
                    btn.setTextColor(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? resources.getColor(R.color.upgrade_button_text, null) : resources
                            .getColor(R.color.upgrade_button_text));
                }
            });
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the exit animation, so the transparent host does not flash when it
        // closes.
        overridePendingTransition(0, 0);
    }
}
