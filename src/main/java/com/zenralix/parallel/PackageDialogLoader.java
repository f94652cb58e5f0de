/*
 * Loads the apps allowed alongside a package and, when the result arrives, shows a dialog asking
 * to confirm adding a clone of it. If allowed apps exist, the dialog shows the package icon, a
 * horizontal strip of the allowed apps' icons and a message naming them; a nested
 * PackageInfoLoader fills in the strip and message later. Otherwise a plain dialog with the
 * add-clone message is shown. Confirming calls HomeFragment.addPackage, and both the cancel button
 * and cancelling the dialog report onDialogDismissed to the fragment.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.dialog.AppDialog;

import java.util.List;

final class PackageDialogLoader extends AllowedAppsLoader {

    final HomeFragment homeFragment;
    final PackageData packageData;

    PackageDialogLoader(HomeFragment homeFragment, Context context, String packageName, PackageData data) {
        super(context, packageName);
        this.homeFragment = homeFragment;
        this.packageData = data;
    }

    /**
     * Receives the String[] produced by loadInBackground as a plain object and casts it back to
     * that type.
     */
    @Override
    public void onResult(Object data) {
        String[] allowedApps = (String[])data;
        // Returns before anything else when the fragment is detached, so no dialog is built and
        // the fragment's activity and resources are not touched.
        if (!this.homeFragment.isAdded()) return;
        super.onResult(allowedApps);
        final Context activity = this.homeFragment.getActivity();
        CharSequence label = this.packageData.getLabel(activity.getPackageManager());
        // A null result, which comes from an empty package name, and an empty array both take the
        // plain-dialog path below.
        if (allowedApps != null && allowedApps.length > 0) {
            final Resources resources = this.homeFragment.getResources();
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_allowed_apps, null);
            ((ParallelIconView)dialogView.findViewById(R.id.app_icon)).setImageDrawable(ViewUtils.getAppIcon(this.packageData.packageInfo));
            final TextView messageView = (TextView)dialogView.findViewById(R.id.message);
            dialogView.findViewById(R.id.dialog_header).setBackgroundResource(R.drawable.bg_dialog_app_list);
            final RecyclerView recyclerView = (RecyclerView)dialogView.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            // Orientation 0 is LinearLayoutManager.HORIZONTAL, and reverseLayout is false, so the
            // icons run left to right in a single row.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, 0, false));
            final AppIconAdapter appIconAdapter = new AppIconAdapter(activity);
            recyclerView.setAdapter(appIconAdapter);
            // The icon strip and message text are filled asynchronously. The dialog is shown
            // straight after start, so it can appear before the strip has items or the message has
            // its text.
            new PackageInfoLoader(activity, allowedApps) {
                @Override
                public void onResult(Object data) {
                    List<PackageInfo> packageInfoList = (List<PackageInfo>)data;
                    super.onResult(packageInfoList);
                    // The strip shows only the entries filterInstalled keeps, while the message is
                    // built from the full loaded list.
                    List<PackageInfo> items = HomeFragment.filterInstalled(packageInfoList);
                    appIconAdapter.setItems(items);
                    String appNames = ViewUtils.joinNames(packageInfoList);
                    // Html.fromHtml lets the string resource carry markup. The label is passed
                    // twice, on either side of the joined app names.
                    messageView.setText(Html.fromHtml(resources.getString(R.string.add_clone_with_apps_message, label, appNames, label)));
                }
            }.start();
            new AppDialog.AppDialogBuilder(activity)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HomeFragment.onDialogDismissed(PackageDialogLoader.this.homeFragment);
                        }
                    })
                    .setPositiveButton(R.string.add_clone_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this path resets the two special-app preferences for
                            // com.whatsapp; confirming the plain dialog below does not reset them.
                            HomeFragment.addPackage(PackageDialogLoader.this.homeFragment, PackageDialogLoader.this.packageData);
                            if (PackageDialogLoader.this.packageData.getPackageName().equals("com.whatsapp")) {
                                ConfigPreferences.getInstance().putBoolean2("has_add_special_app", false);
                                ConfigPreferences.getInstance().putLong2("add_special_app_time", 0L);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            HomeFragment.onDialogDismissed(PackageDialogLoader.this.homeFragment);
                        }
                    })
                    .show();
            return;
        }
        // Plain path: no icon strip, only the add_clone message formatted with the package label.
        String message = this.homeFragment.getResources().getString(R.string.add_clone_message, label);
        new AppDialog.AppDialogBuilder(activity)
                .setIcon(R.drawable.ic_dialog_add_clone)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeFragment.onDialogDismissed(PackageDialogLoader.this.homeFragment);
                    }})
                .setPositiveButton(R.string.add_clone_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeFragment.addPackage(PackageDialogLoader.this.homeFragment, PackageDialogLoader.this.packageData);
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        HomeFragment.onDialogDismissed(PackageDialogLoader.this.homeFragment);
                    }
                })
                .show();
    }
}
