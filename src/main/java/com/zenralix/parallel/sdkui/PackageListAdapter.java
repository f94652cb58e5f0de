/*
 * Backs the flat app list: each row shows a package's icon, its label and a switch that enables it
 * in the SDK, and in variant 90 an EmptyInfo entry renders as a "no app found" header row.
 * packageInfos and enabledPackages are shared with the activity by reference. pendingPackages
 * waits for setPaused(true) to install, sessionPackages is saved and reloaded through AppHelper,
 * and labelPairs maps package names to shortcut labels kept in preferences. Switching a row on
 * records the package in all of these. Switching it off first shows a bottom confirmation dialog,
 * and only its OK button removes the package from the SDK and the caches. Binding reconciles that
 * stored state with whether a shortcut really exists.
 */
package com.zenralix.parallel.sdkui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.R;
import com.zenralix.parallel.sdkui.sdk.EmptyInfo;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PackageListAdapter extends RecyclerView.Adapter {
    private final PackageManager packageManager;
    private final Context context;
    private final List<PackageInfo> packageInfos;
    private final List<String> enabledPackages;
    private boolean pendingRefresh = false;
    /**
     * Two parallel lists kept index-aligned: first holds package names, second their shortcut
     * labels; each removal takes the index from first and removes from both, which keeps the pairs
     * matched.
     */
    public Pair2<ArrayList<String>, ArrayList<String>> labelPairs = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
    /**
     * Names switched on since the last pause; setPaused(true) installs each into the SDK and
     * empties the list.
     */
    private List<String> pendingPackages = new ArrayList<>();
    /**
     * Saved with AppHelper.saveDualSet on pause and reloaded on resume; a package in it counts as
     * pinned while binding.
     */
    private ArrayList<String> sessionPackages = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        switch (viewType) {
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.layout_no_app_found, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            case TYPE_PACKAGE:
                view = inflater.inflate(R.layout.list_row, parent, false);
                holder = new PackageViewHolder(this, view, context);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;

        switch (getItemViewType(position)) {
            case TYPE_PACKAGE:
                PackageViewHolder holder1 = (PackageViewHolder) viewHolder;
                PackageInfo info = packageInfos.get(position);
                ApplicationInfo appInfo = info.applicationInfo;
                Drawable icon = appInfo.loadIcon(packageManager);
                CharSequence label = appInfo.loadLabel(packageManager);

                // The PackageInfo is tagged on the row and on the switch; the switch's type_source
                // tag is how the holder's listeners find the package later.
                viewHolder.itemView.setTag(info);

                holder1.icon.setImageDrawable(icon);
                holder1.label.setText(label);

                holder1.toggle.setTag(R.id.type_source, info);
                // type_ignored TRUE marks later changes as user actions; it is set to FALSE just
                // before each setChecked below, so onCheckedChanged skips that one call and sets
                // it back to TRUE.
                holder1.toggle.setTag(R.id.type_ignored, Boolean.TRUE);

                // Has the package been enabled?
                boolean pinRequested = enabledPackages.contains(info.packageName);
                // Is the package pinned?
                boolean packagePinned;
                String packageName = info.packageName;
                // A package counts as pinned if its saved label exists as a shortcut or, with no
                // saved label, if AppHelper finds a shortcut for it; pendingRefresh or membership
                // in sessionPackages forces pinned to true.
                if (labelPairs.first.contains(packageName)) {
                    int index = labelPairs.first.indexOf(packageName);
                    String label2 = labelPairs.second.get(index);

                    packagePinned = AppHelper.shortcutExists(context, label2);
                } else {
                    packagePinned = AppHelper.hasShortcut(context, info);
                }
                if (pendingRefresh) {
                    packagePinned = true;
                }
                if (sessionPackages.contains(packageName)) {
                    packagePinned = true;
                }

                boolean isOn;
                // Enabled and pinned shows the switch on; enabled with no shortcut deletes the
                // package from the SDK and from the activity's enabledPackages during the bind;
                // not enabled shows it off.
                if (pinRequested && packagePinned) {
                    isOn = true;
                } else if (pinRequested && !packagePinned) {
                    SdkInitializer.getDataManager().deletePackage(info.packageName);
                    enabledPackages.remove(info.packageName);
                    isOn = false;
                } else {
                    isOn = false;
                }

                if (isOn) {
                    // setChecked runs only when the state differs, so rebinding a row that is
                    // already correct fires no listener.
                    if (!holder1.toggle.isChecked()) {
                        holder1.toggle.setTag(R.id.type_ignored, Boolean.FALSE);
                        holder1.toggle.setChecked(true);
                        if (AppHelper.isVariant90()) {
                            holder1.toggle.setTrackResource(R.drawable.switchgreen);
                        }
                    }
                } else {
                    if (holder1.toggle.isChecked()) {
                        // A row turned off during binding also loses its saved shortcut label, and
                        // the stored label string is rewritten.
                        if (labelPairs.first.contains(info.packageName)) {
                            int index = labelPairs.first.indexOf(info.packageName);
                            labelPairs.second.remove(index);
                            labelPairs.first.remove(info.packageName);
                            savePackageLabels(labelPairs);
                        }
                        holder1.toggle.setTag(R.id.type_ignored, Boolean.FALSE);
                        holder1.toggle.setChecked(false);
                        if (AppHelper.isVariant90()) {
                            holder1.toggle.setTrackResource(R.drawable.switchwhite);
                        }
                    }
                }
                break;
            case TYPE_HEADER:
                HeaderViewHolder holder2 = (HeaderViewHolder) viewHolder;
                holder2.title.setText(R.string.txt_no_app_found);
                break;
            default:
                break;
        }

    }

    /**
     * The lists are kept by reference, not copied; labelPairs is filled from storage before the
     * first bind.
     */
    public PackageListAdapter(Context context, List<PackageInfo> packageInfos,
                              List<String> enabledPackages) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.packageInfos = packageInfos;
        this.enabledPackages = enabledPackages;
        loadPackageLabels(labelPairs);
    }

    @Override
    public int getItemViewType(int position) {
        PackageInfo item = packageInfos.get(position);
        // Only variant 90 puts an EmptyInfo at index 0, so the header type shows up in no other
        // variant.
        if (AppHelper.isVariant90() && item instanceof EmptyInfo) {
            return TYPE_HEADER;
        }
        return TYPE_PACKAGE;
    }

    /**
     * On pause, saves sessionPackages, then installs each pending package through the SDK data
     * manager and removes it with the iterator, leaving the list empty. On resume, reloads
     * sessionPackages and clears pendingRefresh, so pinned again follows real shortcut state.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            // save selection
            AppHelper.saveDualSet(sessionPackages);

            // commit pending packages
            if (pendingPackages.size() != 0) {
                for (Iterator<String> iter = pendingPackages.iterator(); iter.hasNext(); ) {
                    String packageName = iter.next();
                    SdkInitializer.getDataManager().installPackage(packageName);
                    iter.remove();
                }
            }
        }
        if (!paused) {
            // restore selection
            AppHelper.loadDualSet(sessionPackages);
            pendingRefresh = false;
        }
    }

    public final void addEnabledPackage(String packageName) {
        enabledPackages.add(packageName);
    }

    public final void removeEnabledPackage(String packageName) {
        enabledPackages.remove(packageName);
    }

    /**
     * Used when a package is switched off, so the next pause does not install it and the saved
     * session no longer holds it.
     */
    public final void discardPackage(String packageName) {
        pendingPackages.remove(packageName);
        sessionPackages.remove(packageName);
    }

    @Override
    public int getItemCount() {
        return packageInfos.size();
    }

    /**
     * Writes "name1,name2！" followed by the encoded labels joined by commas: names are separated
     * by commas, with a full-width exclamation mark after the last one. For example, names [a, b]
     * with labels [x, y] give "a,b！" + enc(x) + "," + enc(y), stored under packages_labels_set; an
     * empty name list writes no mark. Reading back goes through AppHelper.loadLabelPairs.
     */
    public static void savePackageLabels(Pair2<ArrayList<String>, ArrayList<String>> labelPairs) {
        if (labelPairs != null) {
            StringBuilder sb = new StringBuilder("");
            for (String packageName : labelPairs.first) {
                sb.append(packageName);

                int index = labelPairs.first.indexOf(packageName);
                if (index == labelPairs.first.size() - 1) {
                    sb.append("！");
                } else {
                    sb.append(",");
                }
            }

            for (String label : labelPairs.second) {
                sb.append(AppHelper.encodeLabel(label));

                int index = labelPairs.second.indexOf(label);
                if (index == labelPairs.second.size() - 1) {

                } else {
                    sb.append(",");
                }
            }
            String persistString = sb.toString();

            ConfigPreferences.getInstance().putString2("packages_labels_set", persistString);
        }

    }

    public static void loadPackageLabels(Pair2<ArrayList<String>, ArrayList<String>> labelPairs) {
        AppHelper.loadLabelPairs(labelPairs);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {


        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View types.
     */
    private static final int TYPE_HEADER = 0;

    private static final int TYPE_PACKAGE = 1;

    public static final class HeaderViewHolder extends BaseViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);

        }
    }

    /**
     * Handles one row's switch. ignoreCheck swallows the next onCheckedChanged after a change the
     * holder makes itself, while the type_ignored tag does the same for changes made during
     * binding. The confirmation dialog is built once per holder and reused.
     */
    public static final class PackageViewHolder extends BaseViewHolder implements DialogInterface.OnDismissListener,
            View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private boolean ignoreCheck = false;
        ImageView icon;
        TextView label;
        SwitchCompat toggle;
        private Context context;
        private PackageListAdapter adapter;

        private Dialog confirmDialog;

        public PackageViewHolder(PackageListAdapter adapter, View itemView, Context context) {
            super(itemView);
            this.context = context;
            this.adapter = adapter;
            icon = (ImageView) itemView.findViewById(com.zenralix.parallel.R.id.icon);
            label = (TextView) itemView.findViewById(R.id.label);
            toggle = (SwitchCompat) itemView.findViewById(R.id.toggle);
            if (AppHelper.isVariant90()) {
                toggle.setTrackResource(R.drawable.switchwhite);
            }
            toggle.setOnCheckedChangeListener(this);
            toggle.setOnClickListener(this);
        }

        /**
         * Cancel dismisses the dialog and falls through to clear ignoreCheck, as does a plain tap
         * on the switch. OK sets type_ignored to FALSE before forcing the switch off, so that
         * change is not handled as a user action. It then removes the package from the SDK, the
         * pending and session lists, enabledPackages and the saved labels.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    dismissConfirmDialog();
                    // falls through
                case R.id.toggle:
                    this.ignoreCheck = false;
                    break;
                case R.id.ok:
                    dismissConfirmDialog();
                    toggle.setTag(R.id.type_ignored, Boolean.FALSE);
                    toggle.setChecked(false);
                    if (AppHelper.isVariant90()) {
                        toggle.setTrackResource(R.drawable.switchwhite);
                    }
                    this.ignoreCheck = true;
                    PackageInfo info = (PackageInfo) toggle.getTag(R.id.type_source);
                    // Remove from the dual packages
                    SdkInitializer.getDataManager().deletePackage(info.packageName);
                    // Drop pending and session entries
                    adapter.discardPackage(info.packageName);
                    // Remove from enabledPackages
                    adapter.removeEnabledPackage(info.packageName);
                    // Remove cached package label
                    if (adapter.labelPairs.first.contains(info.packageName)) {
                        int index = adapter.labelPairs.first.indexOf(info.packageName);
                        adapter.labelPairs.second.remove(index);
                        adapter.labelPairs.first.remove(info.packageName);
                        PackageListAdapter.savePackageLabels(adapter.labelPairs);
                    }
                    break;
            }
        }

        /**
         * A set ignoreCheck consumes one callback, and a FALSE type_ignored tag marks a
         * programmatic change and is set back to TRUE; only the remaining calls are user actions.
         * Switching on sets pendingRefresh, so every row binds as pinned until the next resume; it
         * also queues the package and records it in the session and enabled lists. A shortcut
         * label is saved the first time the package is switched on. Switching off is reverted to
         * on at once, with ignoreCheck absorbing that reversal, and the dialog is shown, so off
         * takes effect only after OK.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ignoreCheck) {
                // Ignore the switch trigger programmatically
                ignoreCheck = false;
                return;
            }
            boolean ignored = (Boolean) buttonView.getTag(R.id.type_ignored);
            if (!ignored) {
                buttonView.setTag(R.id.type_ignored, Boolean.TRUE);
            } else {
                if (isChecked) {
                    adapter.pendingRefresh = true;
                    if (AppHelper.isVariant90()) {
                        toggle.setTrackResource(R.drawable.switchgreen);
                    }
                    PackageInfo info = (PackageInfo) buttonView.getTag(R.id.type_source);
                    adapter.pendingPackages.add(info.packageName);
                    if (!adapter.sessionPackages.contains(info.packageName)) {
                        adapter.sessionPackages.add(info.packageName);
                    }
                    adapter.addEnabledPackage(info.packageName);

                    if (!adapter.labelPairs.first.contains(info.packageName)) {

                        adapter.labelPairs.first.add(info.packageName);

                        String label = AppHelper.getShortcutLabel(context.getApplicationContext(), info);
                        adapter.labelPairs.second.add(label);

                        PackageListAdapter.savePackageLabels(adapter.labelPairs);
                    }
                } else {
                    if (!isChecked) {
                        ignoreCheck = true;
                        buttonView.setChecked(true);
                        if (confirmDialog == null) {
                            // Built on first use: full width in pixels from the display metrics,
                            // anchored at the bottom, with this holder as click listener for both
                            // buttons and as dismiss listener.
                            confirmDialog = new Dialog(context, R.style.Theme_DAppCompat_Dialog);
                            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_confirm_dialog, null);
                            confirmDialog.setContentView(contentView);

                            TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
                            TextView ok = (TextView) contentView.findViewById(R.id.ok);
                            cancel.setOnClickListener(this);
                            ok.setOnClickListener(this);

                            confirmDialog.setOnDismissListener(this);
                            Window window = confirmDialog.getWindow();
                            window.setWindowAnimations(R.style.Animation_DAppCompat_Bottom_Dialog);
                            WindowManager.LayoutParams lp = window.getAttributes();
                            lp.gravity = Gravity.BOTTOM;
                            lp.width = context.getResources().getDisplayMetrics().widthPixels;
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(lp);
                        }
                        confirmDialog.show();
                    }
                }
            }
        }

        /**
         * Every dismissal, including back, clears ignoreCheck so that a flag left set cannot
         * swallow the next real toggle.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            this.ignoreCheck = false;
        }

        private void dismissConfirmDialog() {
            if (confirmDialog != null && confirmDialog.isShowing()) {

                confirmDialog.dismiss();
            }
        }
    }
}
