package com.zenralix.parallel.ui.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of cloned packages with the real app's icon and label; each screen fills in the row's
 * summary and switch through onBind.
 */
public class CloneListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> packages = new ArrayList<String>();

    public CloneListAdapter(Context context) {
        this.context = context;
    }

    public final void setPackages(List<String> packageNames) {
        packages.clear();
        if (packageNames != null) {
            packages.addAll(packageNames);
        }
        notifyDataSetChanged();
    }

    /**
     * Lists the packages cloned into the space.
     */
    public final void loadClones() {
        String[] clones = PackageClient.getInstance(context).getClonedPackages(DAApp.getInstance().getMdServerFlag());
        setPackages(clones != null ? Arrays.asList(clones) : null);
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public String getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_app_toggle, parent, false);
        String packageName = getItem(position);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView title = (TextView) row.findViewById(R.id.title);
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            icon.setImageDrawable(info.loadIcon(pm));
            title.setText(info.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            icon.setImageDrawable(null);
            title.setText(packageName);
        }
        onBind(row, packageName);
        return row;
    }

    /**
     * Fills the row's summary and switch (both hidden unless shown here).
     */
    protected void onBind(View row, String packageName) {
    }
}
