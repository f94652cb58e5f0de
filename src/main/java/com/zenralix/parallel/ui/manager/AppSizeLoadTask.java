/*
 * Decides how to confirm an uninstall once the superclass loader yields a string array for the
 * fragment's package. A non-empty array gets a custom-view dialog whose icon row and warning text
 * are filled in later by an AppIconListTask. A null or empty array gets a plain message dialog.
 * Each dialog's continue button passes the PackageInfo to an uninstall listener, which reaches
 * back through this task's fragment. If the package can no longer be found, the host activity is
 * closed instead.
 */
package com.zenralix.parallel.ui.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenralix.parallel.AllowedAppsLoader;
import com.zenralix.parallel.AppIconAdapter;
import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.dialog.AppDialog;

final class AppSizeLoadTask extends AllowedAppsLoader {
    /**
     * Read by AppIconListTask and the uninstall listeners for the activity, package name, buttons
     * and package manager.
     */
    final AppStorageFragment fragment;
    /**
     * The second constructor context, used for inflation, dialogs and dp conversion; the
     * superclass receives the first one.
     */
    private Context context;

    AppSizeLoadTask(AppStorageFragment fragment, Context context, String packageName, Context context2) {
        super(context, packageName);
        this.fragment = fragment;
        this.context = context2;
    }

    @Override
    public final void onResult(Object obj) {
        String[] list = (String[]) obj;
        // The superclass handling runs before the liveness check, so it happens even when the
        // screen is already gone.
        super.onResult(list);
        Activity host = fragment.getActivity();
        if (host == null || host.isFinishing()) {
            return;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = fragment.packageManagerWrapper.getPackageInfo(fragment.packageName, 0);
            // A null result means the package is gone, so closing the activity ends the flow
            // without any dialog.
            if (packageInfo == null) {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            } else if (list != null && list.length > 0) {
                Resources resources = fragment.getResources();
                View view = LayoutInflater.from(context).inflate(R.layout.fragment_app_uninstall, null);
                ((ParallelIconView) view.findViewById(R.id.apk_icon)).setImageDrawable(ViewUtils.loadIcon(packageInfo));
                final TextView ftvLabel = (TextView) view.findViewById(R.id.tvWarningText);
                view.findViewById(R.id.llContent).setBackgroundResource(R.drawable.ic_warning_bg);
                RecyclerView ftvRecommendApps = (RecyclerView) view.findViewById(R.id.rvIcons);
                ftvRecommendApps.setHasFixedSize(true);
                // A horizontal layout keeps the icons in one row, which AppIconListTask then pads
                // so the row is centred.
                ftvRecommendApps.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                final AppIconAdapter appIconAdapter = new AppIconAdapter(context);
                ftvRecommendApps.setAdapter(appIconAdapter);
                final CharSequence label = ViewUtils.getAppLabel(packageInfo);
                // These dp values are converted to pixels for the centring arithmetic in
                // AppIconListTask.
                int minWidth = DisplayUtils.dpToPx(context, 74);
                int minMarginH = DisplayUtils.dpToPx(context, 16);
                AppIconListTask appIconListTask = new AppIconListTask(this, context, list, minWidth, minMarginH, ftvRecommendApps, appIconAdapter, ftvLabel, resources, label);
                // The task starts before the dialog is shown, and its result writes into views
                // already inside the dialog, so the icon row and text fill in after the dialog
                // appears.
                appIconListTask.start();
                new AppDialog.AppDialogBuilder(context)
                        .setView(view)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.app_uninstall_continue, new UninstallConfirmListener(this, packageInfo))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                            }
                        })
                        .show();

            } else {
                // Here the label is loaded through the system package manager, whereas the custom
                // dialog uses ViewUtils.getAppLabel.
                String title = fragment.getResources().getString(R.string.app_uninstall_dialog_message_lite, packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
                new AppDialog.AppDialogBuilder(context)
                        .setIcon(R.drawable.ic_warning_lite)
                        .setMessage(title)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.app_uninstall_continue, new UninstallFallbackListener(this, packageInfo))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                            }
                        })
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This only logs, so no dialog appears and the activity stays open.
            e.printStackTrace();
        }
    }
}
