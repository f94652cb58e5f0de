/*
 * RecyclerView adapter for the package list, where each app row has a switch that creates or
 * removes the app's clone through the SDK data manager. The row type comes from the item's flags:
 * installed rows, checked rows, and app rows with a switch. Only app rows are bound. Binding
 * brings each switch in line with the clone list and the launcher shortcuts, and deletes a clone
 * that has no shortcut. Switching on queues the package as pending and records its label.
 * Switching off opens a bottom dialog whose remove button deletes the clone. commitSelection(true)
 * installs the queued packages and saves the forced set, and commitSelection(false) reloads that
 * set. Name and label pairs are kept in parallel lists and saved under the same key that AppHelper
 * reads.
 */
package com.zenralix.parallel.sdkui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PackageListAdapter2 extends RecyclerView.Adapter {
    /**
     * Set by any switch turned on and cleared only by commitSelection(false); while it is set,
     * every bound row counts as having a shortcut.
     */
    private boolean allSelected = false;
    /**
     * The caller's list is kept and changed in place by add and remove, so the caller sees the
     * same clone names.
     */
    private List<String> dualPackages;
    private List<AppItem> apps;
    /**
     * Packages switched on but not yet installed; commitSelection(true) installs each one and
     * empties the list.
     */
    private List<String> pendingPackages = new ArrayList<String>();
    private Context context;
    private final PackageManager packageManager;
    /**
     * Packages switched on in this screen, stored as "packages_dual_set" through AppHelper; at
     * bind time they count as having a shortcut.
     */
    private ArrayList<String> forcedPackages = new ArrayList<String>();
    /**
     * Two parallel lists: the label at index i belongs to the name at index i. Every change in
     * this class adds or removes both, removing the label first.
     */
    public Pair2<ArrayList<String>, ArrayList<String>> packageLabels = new Pair2<ArrayList<String>,
                                                                                        ArrayList<String>>(
                                                                                                        new ArrayList<String>(),
                                                                                                        new ArrayList<String>());

    public PackageListAdapter2(final Context context, List<AppItem> apps, List<String> dualPackages) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.apps = apps;
        this.dualPackages = dualPackages;
        // 已保存的包名和快捷方式标签-从配置中取出来(String)->转存到ArrayList集合中
        loadLabels(packageLabels);
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public int getItemViewType(int position) {

        AppItem item = apps.get(position);
        // An installed item is type 0 whatever its checked flag; otherwise checked gives 2 and
        // neither gives 1, the only type with a switch.
        return item.isInstalled() ? 0 : (item.isChecked() ? 2 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        // Only 0, 1 and 2 come from getItemViewType, so the default branch that returns null is
        // not reached.
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.sdk_list_item_installed, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            }
            case 1: {
                View view;
                view = inflater.inflate(R.layout.sdk_list_item_app, parent, false);
                holder = new AppViewHolder(this, view, context);
                break;
            }
            case 2: {
                View view = inflater.inflate(R.layout.sdk_list_item_checked, parent, false);
                holder = new ItemViewHolder(view);
                break;
            }
            default: {
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder baseViewHolder = (BaseViewHolder)holder;
        switch (getItemViewType(position)) {
            // Installed and checked rows have nothing to bind.
            case 0: {
                break;
            }
            case 1: {
                AppViewHolder vh = (AppViewHolder)baseViewHolder;
                AppItem item = apps.get(position);
                ApplicationInfo applicationInfo = item.getPackageInfo().applicationInfo;
                Drawable icon = item.getIcon();
                // A preloaded icon is preferred; otherwise it is loaded from the package at each
                // bind.
                if (icon == null) {
                    icon = applicationInfo.loadIcon(packageManager);
                }
                CharSequence label = applicationInfo.loadLabel(packageManager);
                baseViewHolder.itemView.setTag(item);
                vh.icon.setImageDrawable(icon);
                vh.title.setText(label);

                vh.toggle.setTag(R.id.tag_item, item);
                // The tag true means the next switch change comes from the user. It is set to
                // false just before each programmatic setChecked, so onCheckedChanged only re-arms
                // the tag for that change.
                vh.toggle.setTag(R.id.tag_toggle_checked_crap, true);
                PackageInfo pi = item.getPackageInfo();
                String packageName = pi.packageName;

                boolean isDualPackage = dualPackages.contains(packageName);
                boolean shortcutExist = false;
                // If a label is stored for this package, the launcher is searched for it;
                // otherwise a label is built from the current app label.
                if (packageLabels.first.contains(packageName)) {
                    shortcutExist = AppHelper.shortcutExists(context, packageLabels.second.get(packageLabels.first
                                    .indexOf(packageName)));
                } else {
                    shortcutExist = AppHelper.hasShortcut(context, pi);
                }
                if (allSelected) {
                    shortcutExist = true;
                }
                if (forcedPackages.contains(packageName)) {
                    shortcutExist = true;
                }
                boolean orignalIsChecked;
                // A clone with no shortcut, and neither forced nor covered by allSelected, is
                // deleted and removed from the clone list, so its row shows as off.
                if (isDualPackage && shortcutExist) {
                    orignalIsChecked = true;
                } else {
                    if (isDualPackage && !shortcutExist) {
                        // 卸载处理
                        SdkInitializer.getDataManager().deletePackage(pi.packageName);
                        dualPackages.remove(pi.packageName);
                    }
                    orignalIsChecked = false;
                }
                if (orignalIsChecked) {
                    // The switch is changed only when its state differs, which avoids a needless
                    // listener call and track change.
                    if (!vh.toggle.isChecked()) {
                        vh.toggle.setTag(R.id.tag_toggle_checked_crap, false);
                        vh.toggle.setChecked(true);
                        vh.toggle.setTrackResource(R.drawable.switchgreen);
                    }
                } else {
                    if (vh.toggle.isChecked()) {

                        // The label is removed by index before the name is removed, because
                        // removing the name first would shift indexOf.
                        if (packageLabels.first.contains(item.getPackageInfo().packageName)) {
                            // The label goes first by the name's index; removing the name first
                            // would shift indexOf.
                            packageLabels.second.remove(packageLabels.first.indexOf(item.getPackageInfo().packageName));
                            packageLabels.first.remove(item.getPackageInfo().packageName);
                            saveLabels(packageLabels);
                        }
                        vh.toggle.setTag(R.id.tag_toggle_checked_crap, false);
                        vh.toggle.setChecked(false);
                        vh.toggle.setTrackResource(R.drawable.switchwhite);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void commitSelection(boolean confirm) {

        // On confirm, the forced set is saved and each pending package is installed. The
        // iterator's remove empties the list during the loop without a
        // ConcurrentModificationException.
        if (confirm) {
            AppHelper.saveDualSet(forcedPackages);
            if (pendingPackages.size() != 0) {
                Iterator<String> it = pendingPackages.iterator();
                while (it.hasNext()) {
                    SdkInitializer.getDataManager().installPackage(it.next());
                    it.remove();
                }
            }
        }
        if (!confirm) {
            // On cancel, the forced set is reloaded from the saved value, dropping unsaved
            // additions, and allSelected is cleared.
            AppHelper.loadDualSet(forcedPackages);
            allSelected = false;
        }
    }

    public final void removeDualPackage(String cloneName) {
        dualPackages.remove(cloneName);
    }

    /**
     * Drops the package both from the install queue and from the forced set.
     */
    public final void removePending(String pendingName) {
        pendingPackages.remove(pendingName);
        forcedPackages.remove(pendingName);
    }

    public final void addDualPackage(String cloneName) {
        dualPackages.add(cloneName);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row holder for app rows; it handles the switch and the keep or remove dialog. ignoreChange
     * lets programmatic switch changes pass the listener without effect.
     */
    public static final class AppViewHolder extends BaseViewHolder implements DialogInterface.OnDismissListener,
                    View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        ImageView icon;
        SwitchCompat toggle;
        TextView title;
        private Dialog dialog;
        private Context context;
        private PackageListAdapter2 adapter;
        /**
         * When true, the next onCheckedChanged returns at once and clears it, so one change is
         * skipped.
         */
        private boolean ignoreChange = false;
        private LinearLayout container;

        public AppViewHolder(PackageListAdapter2 adapter, final View itemView, final Context context) {
            super(itemView);
            this.context = context;
            this.adapter = adapter;
            icon = (ImageView)itemView.findViewById(R.id.icon);
            title = (TextView)itemView.findViewById(R.id.title);
            toggle = (SwitchCompat)itemView.findViewById(R.id.toggle);
            toggle.setOnCheckedChangeListener(this);
            toggle.setOnClickListener(this);
            container = (LinearLayout)itemView.findViewById(R.id.hover_container);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            toggle.setTrackResource(R.drawable.switchwhite);
        }

        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.toggle:
                    // A tap on the switch clears any leftover skip flag, so the change it causes
                    // is handled.
                    ignoreChange = false;
                    break;
                case R.id.keep_clone: // 保留分身(保留副本)
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ignoreChange = false;
                    break;
                case R.id.remove_clone: // 移除分身(移除副本)
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The tag is false only around this setChecked, so if the listener runs it
                    // just re-arms the tag; it is then set back to true for the next user change.
                    toggle.setTag(R.id.tag_toggle_checked_crap, false);
                    toggle.setChecked(false);
                    toggle.setTag(R.id.tag_toggle_checked_crap, true);
                    toggle.setTrackResource(R.drawable.switchwhite);

                    // The next switch change is skipped until onDismiss clears the flag. The clone
                    // is then deleted and the package is taken out of the pending, forced, clone
                    // and label lists, with the labels saved again.
                    ignoreChange = true;
                    AppItem tag = (AppItem)toggle.getTag(R.id.tag_item);
                    // 移除该应用的分身
                    SdkInitializer.getDataManager().deletePackage(tag.getPackageInfo().packageName);

                    adapter.removePending(tag.getPackageInfo().packageName);
                    adapter.removeDualPackage(tag.getPackageInfo().packageName);

                    if (adapter.packageLabels.first.contains(tag.getPackageInfo().packageName)) {
                        adapter.packageLabels.second.remove(adapter.packageLabels.first.indexOf(tag.getPackageInfo().packageName));
                        adapter.packageLabels.first.remove(tag.getPackageInfo().packageName);
                        PackageListAdapter2.saveLabels(adapter.packageLabels);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checks run in this order: the skip flag, then the programmatic-change tag, then the
            // permission, and only then the on or off handling.
            if (ignoreChange) {
                ignoreChange = false;
                return;
            }
            Boolean tag = (Boolean)buttonView.getTag(R.id.tag_toggle_checked_crap);
            if (!tag) {
                buttonView.setTag(R.id.tag_toggle_checked_crap, true);
            } else {
                if (!SdkInitializer.getPermissionAuthHelper().isPermissionGranted()) {
                    Toast.makeText(context.getApplicationContext(), "请授予权限再进行操作!", Toast.LENGTH_SHORT).show();
                    // Without permission, a switch turned on is set back off, with the skip flag
                    // set so that this reversal is not handled as a user change.
                    if (isChecked) {
                        ignoreChange = true;
                        toggle.setChecked(false);
                    }
                    return;
                }
                if (isChecked) {
                    // toggle on
                    toggle.setTrackResource(R.drawable.switchgreen);
                    // The package is queued for install, added once to the forced set, added to
                    // the clone list, and given a stored label if it has none. Nothing is
                    // installed until commitSelection(true).
                    adapter.allSelected = true;
                    AppItem item = (AppItem)buttonView.getTag(R.id.tag_item);
                    adapter.pendingPackages.add(item.getPackageInfo().packageName);
                    if (!adapter.forcedPackages.contains(item.getPackageInfo().packageName)) {
                        adapter.forcedPackages.add(item.getPackageInfo().packageName);
                    }

                    adapter.addDualPackage(item.getPackageInfo().packageName);

                    if (!adapter.packageLabels.first.contains(item.getPackageInfo().packageName)) {
                        adapter.packageLabels.first.add(item.getPackageInfo().packageName);
                        adapter.packageLabels.second.add(AppHelper.getShortcutLabel(context.getApplicationContext(),
                                item.getPackageInfo()));
                        PackageListAdapter2.saveLabels(adapter.packageLabels);
                    }
                } else {
                    // toggle off
                    if (!isChecked) {
                        // Turning off is not done here. The switch is put back on, and that change
                        // is skipped and clears the flag. The dialog then asks whether to keep or
                        // remove the clone; only the remove button turns the switch off.
                        ignoreChange = true;
                        buttonView.setChecked(true);
                        dialog = new Dialog(context, R.style.Theme_DAppCompat_Dialog);
                        View contentView = LayoutInflater.from(context).inflate(R.layout.sdk_dialog_remove_clone, null);
                        TextView keepClone = (TextView)contentView.findViewById(R.id.keep_clone);
                        TextView removeClone = (TextView)contentView.findViewById(R.id.remove_clone);
                        keepClone.setOnClickListener(this);
                        removeClone.setOnClickListener(this);
                        dialog.setContentView(contentView);
                        dialog.setOnDismissListener(this);

                        // 获取dialog的Window对象
                        Window window = dialog.getWindow();
                        // 设置window的动画
                        window.setWindowAnimations(R.style.Animation_DAppCompat_Bottom_Dialog);
                        // 获取window的参数，并修改，最后设置回去
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.gravity = Gravity.BOTTOM;
                        // The dialog spans the full screen width and sits at the bottom, as tall
                        // as its content.
                        params.width = context.getResources().getDisplayMetrics().widthPixels;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(params);

                        // 显示dialog
                        dialog.show();
                        // Set again because the setChecked(true) above already used the first
                        // flag; it stays set while the dialog is open.
                        ignoreChange = true;
                    }
                }
            }
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            // Runs however the dialog closes, for example keep, back or a tap outside, so the
            // switch responds again afterwards.
            ignoreChange = false;
        }

    }

    /**
     * Holder for checked rows, which are never bound.
     */
    public final static class ItemViewHolder extends BaseViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final static class HeaderViewHolder extends BaseViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Stored format: names joined by ",", then "！", then labels joined by ",". For example, names
     * [a.b, c.d] with labels [A+, C+] give "a.b,c.d！A+,C+". Names must not contain "," or "！",
     * because loadLabels splits on them; labels go through AppHelper.encodeLabel, which encodes one
     * that is empty or holds either.
     */
    public final static void saveLabels(Pair2<ArrayList<String>, ArrayList<String>> packageLabels) {
        if (packageLabels != null) {
            StringBuilder builder = new StringBuilder("");
            Iterator<String> iterator = packageLabels.first.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                builder.append(name);
                // "！" follows the last name and "," the others. With no names, no "！" is written,
                // and the empty result makes the loader add nothing.
                if (packageLabels.first.indexOf(name) == packageLabels.first.size() - 1) {
                    builder.append("！");
                } else {
                    builder.append(",");
                }
            }
            iterator = packageLabels.second.iterator();
            while (iterator.hasNext()) {
                String label = iterator.next();
                // Labels are encoded so a comma or "！" inside a label cannot split it; for example
                // "A,B" is written as "！A%2CB".
                builder.append(AppHelper.encodeLabel(label));

                if (packageLabels.second.indexOf(label) != packageLabels.second.size() - 1) {
                    builder.append(",");
                }
            }
            // This is the same key and format as AppHelper.saveLabelPairs, so either writer's
            // value can be read by the other screen.
            ConfigPreferences.getInstance().putString("packages_labels_set", builder.toString());
        }
    }

    // loadLabels()方法从配置中取出已保存的字符串，并把其中的包名和标签转存到ArrayList集合中
    public final static void loadLabels(Pair2<ArrayList<String>, ArrayList<String>> packageLabels) {
        // Delegates to the shared parser. It appends, so the constructor calls it on the fresh
        // empty lists to avoid doubled entries.
        AppHelper.loadLabelPairs(packageLabels);
    }
}
