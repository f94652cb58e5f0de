/*
 * Guides the user through installing a cloned copy of another app, named by the package passed in
 * EXTRA_PACKAGE_NAME. onCreate shows a non-cancelable confirmation dialog whose buttons go to
 * InstallConfirmListener, and on OK that listener registers the PackageAddedReceiver created here.
 * When a package-added broadcast names the same package, the receiver shows a second dialog whose
 * icons go to GuideClickListener. targetPackage and receiver are package-private so those listener
 * classes can read them.
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.doubleagent.R;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.receiver.DynamicReceiver;

public final class CloneInstallGuideActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any dialog exists, so it is set whenever a button can call
     * register(). It stays null only if onCreate finished early.
     */
    PackageAddedReceiver receiver;
    String targetPackage;
    private CharSequence targetLabel;
    private CharSequence selfLabel;

    /**
     * NEW_TASK is needed because context may not be an activity. Together with MULTIPLE_TASK, each
     * call may open another task instead of reusing one.
     */
    public static void start(Context context, String pkg) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setClass(context, CloneInstallGuideActivity.class);
        intent.putExtra("EXTRA_PACKAGE_NAME", pkg);
        context.startActivity(intent);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        PackageManager pm = getPackageManager();
        targetPackage = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        // The activity ends without showing anything when there is no intent or PackageManager
        // cannot find the target package, because the message needs that package's label.
        try {
            PackageInfo targetInfo = pm.getPackageInfo(targetPackage, 0);
            targetLabel = targetInfo.applicationInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            finish();
            return;
        }
        ApplicationInfo selfInfo = getApplicationInfo();
        selfLabel = selfInfo.loadLabel(pm);
        receiver = new PackageAddedReceiver();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setContentLayout(com.zenralix.parallel.R.layout.clone_install_confirm_content);
        builder.setHeaderImage(com.zenralix.parallel.R.drawable.bg_clone_install_guide_header);
        // The message takes the target app's label and this app's label as its two format
        // arguments.
        builder.setMessage(getString(com.zenralix.parallel.R.string.clone_install_guide_message, targetLabel, selfLabel));
        // The dialog is not cancelable, so touching outside it or pressing back on it does not
        // dismiss it.
        builder.setCancelable(false);
        InstallConfirmListener listener = new InstallConfirmListener(this);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PositiveButtonColorListener(this, dialog));
        dialog.show();
    }

    /**
     * Back does nothing, so only the dialog buttons can end this screen.
     */
    @Override
    public final void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Unregisters on destroy so a receiver registered through the OK button does not outlive
        // the activity.
        if (receiver != null) {
            LocalBroadcastClient.getInstance().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Waits for the package-added broadcast after the user confirms. Its filter comes from
     * createIntentFilter, and it keeps the enclosing activity so it can read targetPackage and
     * build dialogs.
     */
    public final class PackageAddedReceiver extends DynamicReceiver {
        private CloneInstallGuideActivity activity;

        public PackageAddedReceiver() {
            activity = CloneInstallGuideActivity.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String pkg = intent.getStringExtra("EXTRA_PACKAGE_NAME");
            // Broadcasts for other packages are ignored. TextUtils.equals also counts two nulls as
            // equal.
            if (TextUtils.equals(activity.targetPackage, pkg)) {
                // Unregisters before building the dialog so a repeated broadcast for the same
                // package cannot open a second one.
                LocalBroadcastClient.getInstance().unregisterReceiver(this);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setContentLayout(com.zenralix.parallel.R.layout.clone_install_guide_content);
                builder.setMessage(activity.getString(com.zenralix.parallel.R.string.clone_install_guide_installed));
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new CancelButtonColorListener(activity, dialog));
                // One listener serves both icons and tells them apart by view id.
                GuideClickListener listener = new GuideClickListener(activity, dialog);
                // The icons and texts are looked up in builder.getContentView() before show(), so
                // they are filled in when the dialog first appears.
                View titleLayout = builder.getContentView();
                ImageView originIcon = (ImageView) titleLayout.findViewById(R.id.left_icon);
                TextView originLabel = (TextView) titleLayout.findViewById(R.id.title);
                ImageView parallelIcon = (ImageView) titleLayout.findViewById(R.id.right_icon);
                TextView guideMessage = (TextView) titleLayout.findViewById(R.id.message);
                originIcon.setOnClickListener(listener);
                parallelIcon.setOnClickListener(listener);
                // If the package cannot be found here, the views keep their layout defaults and
                // the dialog is still shown.
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity.targetPackage, 0);
                    Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                    CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
                    originIcon.setImageDrawable(drawable);
                    originLabel.setText(label);
                    parallelIcon.setImageDrawable(drawable);
                    // Both icons show the same installed icon. The message is the label plus a
                    // plus sign: a label of Notes becomes Notes+.
                    guideMessage.setText(label + "+");
                } catch (PackageManager.NameNotFoundException e) {
                }
                dialog.show();
            }
        }

        @Override
        protected final IntentFilter createIntentFilter() {
            // Only broadcasts with this action reach onReceive.
            return new IntentFilter("com.zenralix.parallel.intl.ACTION_ADDED_PACKAGE");
        }
    }
}
