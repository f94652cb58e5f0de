/*
 * Backs a RecyclerView of apps, where each row shows an icon, a label and a switch marking whether
 * the app should have a virtual copy. Switching a row on only queues its PackageInfo in
 * pendingPackages; commitPendingPackages later installs the queued packages through
 * SdkInitializer's data manager and records their label pairs. Switching a row off opens a shared
 * confirm dialog. Its yes button re-queues the app and re-checks the switch. Its no button
 * unchecks the switch, drops the app from the queue, and removes its shortcut and virtual copy.
 * Binding also reconciles each row with AppHelper's shortcut state.
 */
package com.zenralix.parallel;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.utility.ShortcutHelper;

import java.util.ArrayList;
import java.util.List;

public final class PackageListAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private List<PackageInfo> packages = new ArrayList<>();
    /**
     * Two string lists managed by AppHelper; loaded at construction and updated whenever a package
     * is installed or removed here.
     */
    private Pair2<ArrayList<String>, ArrayList<String>> selectedPackages = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
    /**
     * Packages switched on but not yet installed; emptied by commitPendingPackages.
     */
    private List<PackageInfo> pendingPackages = new ArrayList<>();
    private Dialog confirmDialog;

    /**
     * Deletes the package from the virtual space and drops its label pair; null or empty names are
     * ignored.
     */
    private void removeVirtualPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SdkInitializer.getDataManager().deletePackage(packageName);
            AppHelper.removeLabelPair(this.selectedPackages, packageName);
        }
    }

    /**
     * Removes the app's launcher shortcut and its label pair. A failed lookup or shortcut removal
     * is swallowed, so the label pair is still dropped.
     */
    private void installVirtualPackage(PackageInfo info) {
        if (!TextUtils.isEmpty(info.packageName)) {
            try {
                ShortcutHelper.removeAppShortcut(this.context, this.packageManager.getPackageInfo(info.packageName, 0));
            } catch (Exception e) {
            }
            AppHelper.removeLabelPair(this.selectedPackages, info.packageName);
        }
    }

    /**
     * A package counts as selected when AppHelper reports a shortcut for it.
     */
    private boolean isPackageSelected(PackageInfo info) {
        return AppHelper.hasShortcut(this.context, info);
    }

    public PackageListAdapter(Context context, List<PackageInfo> packages) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.packageManager = this.context.getPackageManager();
        this.packages = packages;
        AppHelper.loadLabelPairs(this.selectedPackages);
    }

    /**
     * Clears and refills, in place, the list given to the constructor, so the caller's list
     * changes too; then every row is redrawn.
     */
    public void replacePackages(List<PackageInfo> newPackages) {
        this.packages.clear();
        this.packages.addAll(newPackages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.packages != null ? this.packages.size() : 0;
    }

    /**
     * Reconciles each row with stored state. A dual package with a shortcut shows checked; a dual
     * package without one is unchecked and its virtual copy deleted. A non-dual package that still
     * has a shortcut loses it. These setChecked calls are not presses, so onCheckedChanged ignores
     * them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PackageViewHolder viewHolder = (PackageViewHolder) holder;
        PackageInfo packageInfo = this.packages.get(position);
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        Drawable packageIcon = appInfo.loadIcon(this.packageManager);
        CharSequence label = appInfo.loadLabel(this.packageManager);
        viewHolder.itemView.setTag(packageInfo);
        viewHolder.icon.setImageDrawable(packageIcon);
        viewHolder.title.setText(label);
        // The holder's listeners are created once per view, so this tag is how they learn which
        // package a recycled row now shows.
        viewHolder.toggle.setTag(R.id.tag, packageInfo);
        if (AppHelper.isDualPackage(packageInfo)) {
            if (isPackageSelected(packageInfo)) {
                if (!viewHolder.toggle.isChecked()) {
                    viewHolder.toggle.setChecked(true);
                }
            } else {
                viewHolder.toggle.setChecked(false);
                removeVirtualPackage(packageInfo.packageName);
            }
        } else if (isPackageSelected(packageInfo)) {
            installVirtualPackage(packageInfo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PackageViewHolder(this.inflater.inflate(R.layout.item_local_app, parent, false), this.context);
    }

    /**
     * Installs each queued package that is non-null, has a name and is not already dual, and
     * records its label pair; then clears the queue. Nothing switched on is installed before this
     * runs.
     */
    public void commitPendingPackages() {
        if (this.pendingPackages != null && this.pendingPackages.size() != 0) {
            for (int i = 0; i < this.pendingPackages.size(); i++) {
                PackageInfo packageInfo = pendingPackages.get(i);
                if (!(packageInfo == null || TextUtils.isEmpty(packageInfo.packageName) || AppHelper.isDualPackage(packageInfo))) {
                    SdkInitializer.getDataManager().installPackage(packageInfo.packageName);
                    AppHelper.addLabelPair(this.selectedPackages, packageInfo);
                }
            }
            this.pendingPackages.clear();
        }
    }

    /**
     * Row holder; it handles switch changes and also clicks on the shared confirm dialog's yes and
     * no buttons.
     */
    public final class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        ImageView icon;
        TextView title;
        SwitchCompat toggle;
        private Context context;
        private PackageListAdapter outer;

        public PackageViewHolder(View itemView, Context context) {
            super(itemView);

            outer = PackageListAdapter.this;
            this.context = context;
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.toggle = (SwitchCompat) itemView.findViewById(R.id.toggle);
            this.toggle.setOnCheckedChangeListener(this);
            this.toggle.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed filters out setChecked calls made from code, as in onBindViewHolder and
            // onClick, so only a user's touch reaches the logic below.
            if (buttonView.isPressed()) {
                if (isChecked) {
                    // Turning a switch on just queues the package once for commitPendingPackages.
                    buttonView.setChecked(true);
                    PackageInfo packageInfo = (PackageInfo) buttonView.getTag(R.id.tag);
                    if (!outer.pendingPackages.contains(packageInfo)) {
                        outer.pendingPackages.add(packageInfo);
                    }
                    return;
                }
                // The dialog is built once per adapter and reused. Its yes and no buttons are
                // rewired to this holder on each show, so onClick acts on this holder's switch.
                if (outer.confirmDialog == null) {
                    outer.confirmDialog = new Dialog(this.context, R.style.Theme_Transparent_NoTitleBar_Fullscreen);
                    View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_confirm, null);
                    outer.confirmDialog.setContentView(view);
                    TextView yes = (TextView) view.findViewById(R.id.yes);
                    TextView no = (TextView) view.findViewById(R.id.no);
                    yes.setOnClickListener(this);
                    no.setOnClickListener(this);
                    outer.confirmDialog.setCanceledOnTouchOutside(false);
                    Window window = outer.confirmDialog.getWindow();
                    window.setWindowAnimations(R.style.anim_down2top);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Pinned to the bottom at full screen width, with height -2 (WRAP_CONTENT).
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.width = this.context.getResources().getDisplayMetrics().widthPixels;
                    layoutParams.height = -2;
                    window.setAttributes(layoutParams);
                }
                outer.confirmDialog.findViewById(R.id.yes).setOnClickListener(this);
                outer.confirmDialog.findViewById(R.id.no).setOnClickListener(this);
                outer.confirmDialog.show();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.yes:
                    // Yes keeps the app: it is re-queued and the switch turned back on; that
                    // setChecked is not a press, so no new dialog opens.
                    dismissDialog();
                    PackageInfo packageInfo = (PackageInfo) toggle.getTag(R.id.tag);
                    if (!outer.pendingPackages.contains(packageInfo)) {
                        outer.pendingPackages.add(packageInfo);
                    }
                    toggle.setChecked(true);
                    return;
                case R.id.no:
                    // No confirms removal: the switch is unchecked, the package leaves the queue,
                    // any shortcut is removed, and a dual package's virtual copy is deleted.
                    dismissDialog();
                    toggle.setChecked(false);
                    PackageInfo packageInfo2 = (PackageInfo) toggle.getTag(R.id.tag);
                    outer.pendingPackages.remove(packageInfo2);
                    if (outer.isPackageSelected(packageInfo2)) {
                        outer.installVirtualPackage(packageInfo2);
                    }
                    if (AppHelper.isDualPackage(packageInfo2)) {
                        outer.removeVirtualPackage(packageInfo2.packageName);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * Dismisses only when the shared dialog exists and is showing.
         */
        private void dismissDialog() {
            if (outer.confirmDialog != null && outer.confirmDialog.isShowing()) {
                outer.confirmDialog.dismiss();
            }
        }
    }
}
