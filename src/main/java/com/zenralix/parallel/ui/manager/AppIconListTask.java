/*
 * Fills the uninstall dialog's icon row and warning text once the superclass loader delivers
 * package info for the names it was given. AppSizeLoadTask builds it and hands over the views and
 * pixel sizes. The owner's fragment is read only to check that the host activity is still alive
 * and to get the display metrics.
 */
package com.zenralix.parallel.ui.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.zenralix.parallel.AppIconAdapter;
import com.zenralix.parallel.PackageInfoLoader;
import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.List;

final class AppIconListTask extends PackageInfoLoader {
    private int horizontalMargin;
    private RecyclerView recyclerView;
    private AppIconAdapter iconAdapter;
    private TextView summaryView;
    private Resources resources;
    private CharSequence appLabel;
    /**
     * Pixel width of one icon cell. It is used with horizontalMargin to work out the centring
     * padding.
     */
    private int itemWidth;
    private AppSizeLoadTask owner;

    AppIconListTask(AppSizeLoadTask owner, Context context, String[] list, int minWidth, int minMarginh,
            RecyclerView ftvRecommendApps, AppIconAdapter appIconAdapter,
            final TextView ftvLabel, Resources resources, CharSequence label) {
        super(context, list);
        this.owner = owner;
        itemWidth = minWidth;
        horizontalMargin = minMarginh;
        recyclerView = ftvRecommendApps;
        iconAdapter = appIconAdapter;
        summaryView = ftvLabel;
        this.resources = resources;
        appLabel = label;
    }

    @Override
    public final void onResult(Object obj) {
        List<PackageInfo> list = (List<PackageInfo>) obj;
        // Results can arrive after the screen has closed; when there is no activity, or it is
        // finishing, no view is touched.
        if (owner.fragment.getActivity() != null && !owner.fragment.getActivity().isFinishing()) {
            super.onResult(list);
            DisplayMetrics metrics = owner.fragment.getResources().getDisplayMetrics();
            int size = list.size();
            // At most five icons are shown, and subList is a view over the first five entries. The
            // summary text below still joins the labels of every entry.
            size = size > 5 ? 5 : list.size();
            List<PackageInfo> packageInfos = list.subList(0, size);
            // Center the icon row horizontally
            int paddingH = Math.max(0, (metrics.widthPixels - itemWidth * packageInfos.size() - (horizontalMargin * 2)) / 2);
            recyclerView.setPadding(paddingH, recyclerView.getPaddingTop(), paddingH, recyclerView.getPaddingBottom());
            iconAdapter.setItems(packageInfos);
            String labels = ViewUtils.joinLabels(list);
            // The format string takes the app label twice around the joined labels, and the result
            // is parsed as HTML.
            summaryView.setText(Html.fromHtml((String) resources.getString(R.string.app_uninstall_message,
                    appLabel, labels, appLabel)));
        }
    }

}
