/*
 * Lists whitelisted apps installed under the current md server flag and opens one when it is
 * tapped. onCreate sets up the RecyclerView and starts loader 0. PackageDataLoader builds the
 * list, and onLoadFinished hands it to PackageListAdapter. Each row's PackageViewHolder reports
 * taps back to onItemClick, which launches the package through MiddlewareActivity.
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.parallel.AppWhiteLists;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.model.PackageData;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.BaseItemAdapter;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.sdkui.DividerItemDecoration2;
import com.zenralix.parallel.widgets.OnListItemClickListener;
import com.zenralix.parallel.widgets.ParallelIconView;

import java.util.ArrayList;
import java.util.List;

/**
 *          官方服务
 */

public class GoogleServicesActivity extends LBEActivity implements LoaderManager.LoaderCallbacks, OnListItemClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PackageListAdapter adapter;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The loader returns a List<PackageData>, so this unchecked cast matches the result of
        // loadInBackground.
        List<PackageData> packageDatas = (List<PackageData>) data;
        adapter.setItems(packageDatas);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_services);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitleOnly(getString(R.string.google_services_title));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.divider_google_services);
        int padding = DisplayUtils.getDimensionPixelSize(this, R.dimen.google_services_divider_size);
        // The divider gets square bounds of the configured size; a dimension of 2 px gives a 2 by
        // 2 box.
        dividerDrawable.setBounds(0, 0, padding, padding);
        DividerItemDecoration2 itemDecoration = new DividerItemDecoration2(dividerDrawable, (byte) 0);
        recyclerView.addItemDecoration(itemDecoration);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        adapter = new PackageListAdapter(this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader, for example
        // after a configuration change, instead of loading again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onItemClick(RecyclerView.Adapter adapter, int position, View v) {
        PackageData packageData = (PackageData) this.adapter.getItem(position);
        // Items without a PackageInfo are skipped. The loader only adds items built from a
        // non-null PackageInfo.
        if (packageData.packageInfo != null) {
            // Two store packages log their own analytics event. Every package is then launched the
            // same way, tagged with the source settings.
            if (TextUtils.equals(packageData.packageInfo.packageName, "com.android.vending")) {
                Analytics.logEvent("event_setting_click_google_play_store");
            } else if (TextUtils.equals(packageData.packageInfo.packageName, "com.google.android.play.games")) {
                Analytics.logEvent("event_setting_click_google_play_games");
            }
            MiddlewareActivity.launchPackage(this, DAApp.getInstance().getMdServerFlag(), packageData.packageInfo.packageName, "settings");
        }
    }

    @Override
    public final Loader<List<PackageData>> onCreateLoader(int id, Bundle args) {
        return new PackageDataLoader(this);
    }

    /**
     * Builds the service list in loadInBackground, which the loader framework runs off the main
     * thread.
     */
    static final class PackageDataLoader extends AbstractResultLoader {
        public PackageDataLoader(Context context) {
            super(context);
        }

        @Override
        public final Object loadInBackground() {
            Context context = getContext();
            int mdServerFlag = DAApp.getInstance().getMdServerFlag();
            // Installed names are read for the same md server flag that onItemClick later launches
            // with.
            String[] installedPackages = PackageClient.getInstance(getContext()).getInstalledPackageNames(mdServerFlag);
            // Each whitelist entry adds at most one item, so the whitelist size is an upper bound
            // on the list's size.
            List<PackageData> packageInfos = new ArrayList<>(AppWhiteLists.fgPackages.size());
            // The output follows whitelist order. An entry is kept only when ViewUtils.contains
            // finds it among the installed names and its PackageInfo resolves; a whitelisted
            // package that is not installed is skipped.
            for (String pkg : AppWhiteLists.fgPackages) {
                if (ViewUtils.contains(installedPackages, pkg)) {
                    PackageInfo packageInfo = ViewUtils.getPackageInfo(context, pkg);
                    if (packageInfo != null) {
                        packageInfos.add(new PackageData(packageInfo));
                    }
                }
            }
            return packageInfos;
        }
    }

    final class PackageListAdapter extends BaseItemAdapter {
        private PackageManager packageManager;

        public PackageListAdapter(Context context) {
            super(context);
            packageManager = context.getPackageManager();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PackageViewHolder viewHolder = (PackageViewHolder) holder;
            PackageData item = (PackageData) getItem(position);
            // The icon and label are loaded from PackageManager on every bind rather than cached
            // in PackageData.
            Drawable drawable = item.packageInfo.applicationInfo.loadIcon(packageManager);
            viewHolder.iconView.setImageDrawable(drawable);
            viewHolder.labelView.setText(item.packageInfo.applicationInfo.loadLabel(packageManager));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.google_services_item, parent, false);
            // Each holder gets this adapter and the adapter's clickListener, which is what
            // onItemClick receives.
            return new PackageViewHolder(view, this, clickListener);
        }
    }

    static final class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ParallelIconView iconView;
        public TextView labelView;
        private RecyclerView.Adapter adapter;
        private OnListItemClickListener clickListener;

        public PackageViewHolder(View itemView, RecyclerView.Adapter adapter, OnListItemClickListener listener) {
            super(itemView);
            iconView = (ParallelIconView) itemView.findViewById(R.id.app_icon);
            labelView = (TextView) itemView.findViewById(R.id.label);
            this.adapter = adapter;
            clickListener = listener;
            // The whole row is clickable, not just the icon.
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's current position in the adapter, which
                // onItemClick uses to look up the item.
                clickListener.onItemClick(adapter, getAdapterPosition(), v);
            }
        }
    }
}
