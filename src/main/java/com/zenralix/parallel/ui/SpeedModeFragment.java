/*
 * Shows a toggle for a background process client and a list of whitelisted packages installed for
 * the current user, and launches a package when its row is tapped. A support Loader builds the
 * list off the main thread, and onLoadFinished hands it to PackageAdapter, which greys rows out
 * while the client is not running. A long press on the button either opens a confirm dialog or
 * switches the client directly. Each switch posts a delayed Runnable that restores the button, and
 * the shared switching flag and pendingSwitch field let onDestroyView cancel that Runnable.
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.MemoryMonitor;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.OnListItemClickListener;
import com.zenralix.parallel.widgets.ParallelIconView;

import java.util.ArrayList;
import java.util.List;

public final class SpeedModeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<PackageData>>, OnListItemClickListener {
    private View rootView;
    Button speedModeButton;
    /**
     * Built anew in each onCreateView and released in onDestroyView; its cancel button, not its
     * confirm button, performs the switch.
     */
    private ConfirmDialog dialog;
    private View tipView;
    private RecyclerView packageList;
    private PackageAdapter adapter;
    private Toast toast;
    View progressView;
    /**
     * Holds MemoryMonitor.getTotalMemory() read once in onCreate; both switch analytics events
     * send it as their value.
     */
    private long startTime;
    /**
     * The most recently posted restore Runnable, kept so onDestroyView can remove it before it
     * touches views of a destroyed layout.
     */
    private Runnable pendingSwitch;
    /**
     * True from the start of a switch until its delayed Runnable runs or the view is destroyed;
     * the Runnable checks it so a cancelled switch does not hide progress or toast.
     */
    boolean switching;

    public SpeedModeFragment() {
        switching = false;
    }

    @Override
    public final void onLoadFinished(Loader<List<PackageData>> loader, List<PackageData> infos) {
        // A null list counts as empty, so the tip shows only when at least one whitelisted package
        // was found.
        if (infos != null && infos.size() > 0) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
        adapter.setItems(infos);
    }

    @Override
    public final void onLoaderReset(Loader<List<PackageData>> loader) {

    }

    /**
     * Lets callers see whether a switch is still inside its 3000 ms wait.
     */
    public final boolean getSwitching() {
        return switching;
    }

    /**
     * 获取实例
     */
    public static SpeedModeFragment newInstance() {
        final SpeedModeFragment fragment = new SpeedModeFragment();
        // No arguments are needed; the fragment reads all state from singletons.
        Bundle args = null;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MemoryMonitor monitor = new MemoryMonitor(getContext());
        startTime = monitor.getTotalMemory();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_speed_mode, null, false);
        speedModeButton = (Button)rootView.findViewById(R.id.button);
        ProcessClient speedModeHelper = ProcessClient.getInstance(DAApp.getInstance());
        // Normal taps do nothing; only the long-click listener set below changes state.
        speedModeButton.setClickable(false);
        if (speedModeHelper != null) {
            // The button text doubles as state: the long-press handler compares it with
            // speed_mode_turn_on to pick a path. If the client is null, the layout's default text
            // stays and decides the path.
            if (speedModeHelper.isRunning()) {
                speedModeButton.setText(getResources().getString(R.string.speed_mode_turn_on));
            } else {
                speedModeButton.setText(getResources().getString(R.string.speed_mode_turn_off));
            }
        }

        progressView = rootView.findViewById(R.id.progress_include);
        tipView = rootView.findViewById(R.id.tip_text_view);
        packageList = (RecyclerView) rootView.findViewById(R.id.list);
        packageList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        packageList.setHasFixedSize(true);
        adapter = new PackageAdapter(getContext());
        adapter.setOnItemClickListener(this);
        packageList.setAdapter(adapter);

        //dialog
        dialog = new ConfirmDialog(getContext());
        dialog.setContent(getString(R.string.speed_mode_dialog_title),
                getString(R.string.speed_mode_dialog_message),
                getString(R.string.speed_mode_dialog_confirm),
                getString(R.string.speed_mode_dialog_cancel));
        // Confirm only resets the label and re-enables the button, leaving the client untouched;
        // cancel runs the switch that calls setEnabled(false).
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                speedModeButton.setText(getResources().getString(R.string.speed_mode_turn_on));
                speedModeButton.setEnabled(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                ProcessClient speedModeHelper = ProcessClient.getInstance(DAApp.getInstance());
                if (speedModeHelper != null) {
                    // Long clicks are turned off so a second press cannot start another switch
                    // while the 3000 ms timer is pending.
                    switching = true;
                    speedModeButton.setLongClickable(false);
                    progressView.setVisibility(View.VISIBLE);
                    final String label = getString(R.string.speed_mode_turn_off);
                    final String message = getString(R.string.speed_mode_turned_on_toast);
                    // Restore the button and report the result once the switch has settled
                    rootView.postDelayed(pendingSwitch = new Runnable() {
                        @Override
                        public void run() {
                            speedModeButton.setText(label);
                            if (switching) {
                                switching = false;
                                speedModeButton.setLongClickable(true);
                                progressView.setVisibility(View.GONE);
                                showToast(message);
                            }
                            if (null != speedModeButton) {
                                speedModeButton.setEnabled(true);
                            }
                        }
                    }, 3000);
                    speedModeHelper.setEnabled(false);
                    Analytics.logEventWithValue("event_speed_mode_switch_on", startTime);
                }
                // Rows read isRunning at bind time, so this rebinds them to match the new client
                // state.
                adapter.notifyDataSetChanged();
            }
        });

        speedModeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For example, when the client was running at creation, the text is
                // speed_mode_turn_on, so the dialog opens; otherwise the client is enabled
                // directly below.
                if (TextUtils.equals(getResources().getString(R.string.speed_mode_turn_on), speedModeButton.getText())) {
                    if (null != dialog) {
                        dialog.show();
                    }
                } else {
                    ProcessClient speedModeHelper = ProcessClient.getInstance(DAApp.getInstance());
                    if (speedModeHelper != null) {
                        switching = true;
                        speedModeButton.setLongClickable(false);
                        progressView.setVisibility(View.VISIBLE);
                        final String label = getString(R.string.speed_mode_turn_on);
                        final String message = getString(R.string.speed_mode_turned_off_toast);
                        // Restore the button and report the result once the switch has settled
                        rootView.postDelayed(pendingSwitch = new Runnable() {
                            @Override
                            public void run() {
                                speedModeButton.setText(label);
                                if (switching) {
                                    switching = false;
                                    speedModeButton.setLongClickable(true);
                                    progressView.setVisibility(View.GONE);
                                    showToast(message);
                                }
                                if (null != speedModeButton) {
                                    speedModeButton.setEnabled(true);
                                }
                            }
                        }, 3000);
                        // Posted before this call, so the button is restored 3000 ms after the
                        // press whatever setEnabled does.
                        speedModeHelper.setEnabled(true);
                        Analytics.logEventWithValue("event_speed_mode_switch_off", startTime);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Consuming the long press stops a click from following it.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader with id 0 reuses an existing loader, so a recreated view gets the
        // already-loaded list through onLoadFinished instead of reloading.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * One Toast is reused, so a new message replaces the visible one rather than queueing; it is
     * built on the application context, not the activity.
     */
    public final void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(DAApp.getInstance(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void dismissToast(){
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public final boolean handleBackPress() {
        // The toast is cancelled before back handling so it does not outlive the screen.
        dismissToast();
        return super.handleBackPress();
    }

    @Override
    public final void onDestroyView() {
        if (dialog != null) {
            dialog.dismiss();
            // The listener is cleared because it captures views of this layout.
            dialog.setButtonListener(null);
            dialog = null;
        }
        if (rootView != null) {
            // Removing the Runnable and clearing switching means a switch interrupted here never
            // restores the button or shows its toast.
            rootView.removeCallbacks(pendingSwitch);
            pendingSwitch = null;
            switching = false;
        }
        if (toast != null) {
            dismissToast();
            toast = null;
        }
        if (null != progressView) {
            progressView.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public final void onItemClick(RecyclerView.Adapter adapter, int pos, View view) {
        // The item is read from this fragment's adapter, not the adapter argument.
        PackageInfo speedModeInfo = ((PackageData) this.adapter.getItem(pos)).packageInfo;
        if (speedModeInfo != null) {
            // Only these two package names get their own analytics events; every row with package
            // info is launched.
            if (TextUtils.equals(speedModeInfo.packageName, "com.android.vending")) {
                Analytics.logEvent("event_setting_click_google_play_store");
            } else if (TextUtils.equals(speedModeInfo.packageName, "com.google.android.play.games")) {
                Analytics.logEvent("event_setting_click_google_play_games");
            }
            // Uses the same getMdServerFlag user id the loader used to list installed packages.
            MiddlewareActivity.launchPackage(getActivity(), DAApp.getInstance().getMdServerFlag(), speedModeInfo.packageName, "settings");
        }
    }

    @Override
    public final Loader<List<PackageData>> onCreateLoader(int id, Bundle bundle) {
        return new PackageLoader(getContext());
    }

    /**
     * Its result is typed Object by AbstractResultLoader; onLoadFinished receives it as a List of
     * PackageData.
     */
    static final class PackageLoader
            extends AbstractResultLoader
    {
        public PackageLoader(Context context) {
            super(context);
        }

        @Override
        public final Object loadInBackground() {
            Context context = this.getContext();
            int userId = DAApp.getInstance().getMdServerFlag();
            // Package names installed in the user space given by getMdServerFlag.
            String[] runningPackages = PackageClient.getInstance(this.getContext()).getInstalledPackageNames(userId);
            List<PackageData> packageDatas = new ArrayList<>(AppWhiteLists.fgPackages.size());
            // Output keeps whitelist order: with whitelist A, B, C and installed B, C, D, the list
            // is B, C.
            for (String item: AppWhiteLists.fgPackages) {
                if (ViewUtils.contains(runningPackages, item)) {
                    PackageInfo packageInfo = ViewUtils.getPackageInfo(context, item);
                    // Packages whose info cannot be read are dropped rather than shown without a
                    // label.
                    if (packageInfo != null) {
                        packageDatas.add(new PackageData(packageInfo));
                    }
                }
            }
            return packageDatas;
        }
    }

    /**
     * Holds one row's views and forwards row taps to the listener with the holder's current
     * adapter position.
     */
    static final class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View container;
        public ParallelIconView iconView;
        public TextView labelView;
        private RecyclerView.Adapter adapter;
        private OnListItemClickListener listener;
        public View itemView;

        public PackageViewHolder(View itemView, RecyclerView.Adapter adapter, OnListItemClickListener listener) {
            super(itemView);
            this.container = itemView.findViewById(R.id.container);
            iconView = (ParallelIconView) itemView.findViewById(R.id.icon);
            labelView = (TextView) itemView.findViewById(R.id.label);
            this.adapter = adapter;
            this.listener = listener;
            this.itemView = itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(adapter, getAdapterPosition(), v);
            }
        }
    }

    final class PackageAdapter extends BaseItemAdapter {
        private int iconMargin;
        private PackageManager packageManager;
        private ProcessClient speedModeHelper;
        public PackageAdapter(Context context) {
            super(context);
            this.packageManager = context.getPackageManager();
            speedModeHelper = ProcessClient.getInstance(DAApp.getInstance());
            // Pixel gap placed before every row except the first.
            this.iconMargin = SpeedModeFragment.this.getResources().getDimensionPixelSize(R.dimen.parallel_icon_margin);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            PackageViewHolder holder = (PackageViewHolder) viewHolder;
            PackageData data = (PackageData) this.getItem(i);
            Drawable iconDrawable = data.packageInfo.applicationInfo.loadIcon(packageManager);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
            if (layoutParams != null) {
                // For example, with a 12 px margin, row 0 gets 0 and rows 1 and later get 12, so
                // the first icon sits flush with the list edge.
                if (i != 0 ) {
                    layoutParams.leftMargin = this.iconMargin;
                } else {
                    layoutParams.leftMargin = 0;
                }
                // setMarginStart exists from API 17; copying leftMargin into it keeps the same gap
                // when start margins are used.
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.setMarginStart(layoutParams.leftMargin);
                }
                holder.container.setLayoutParams(layoutParams);
            }
            // isRunning is read on every bind, which is why the switch handlers call
            // notifyDataSetChanged.
            if (!speedModeHelper.isRunning()){
                holder.itemView.setEnabled(false);
                holder.labelView.setTextColor(getColor2(R.color.primary_disable));
            } else {
                holder.itemView.setEnabled(true);
                holder.labelView.setTextColor(getColor2(R.color.secondary_color));
            }
            holder.iconView.setImageDrawable(iconDrawable);
            holder.labelView.setText(data.packageInfo.applicationInfo.loadLabel(packageManager));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = this.inflater.inflate(R.layout.list_item_application, viewGroup, false);
            // clickListener comes from BaseItemAdapter and is the fragment, set in onCreateView
            // through setOnItemClickListener.
            return new SpeedModeFragment.PackageViewHolder(view, this, this.clickListener);
        }
    }
}
