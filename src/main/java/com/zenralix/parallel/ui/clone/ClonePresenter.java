/*
 * Connects a CloneView to an externally created CloneAppsLoader through a LoaderManager. loadData
 * registers the presenter as callbacks under id 1001, onCreateLoader hands back the loader given
 * to the constructor, and onLoadFinished pushes the result to the view. cancelLoading switches the
 * loader to its installed-apps-only path and triggers a reload.
 */
package com.zenralix.parallel.ui.clone;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenralix.parallel.model.AppDataModel;
import com.zenralix.parallel.utility.Pair2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ClonePresenter implements LoaderManager.LoaderCallbacks
{
    private CloneView view;

    private Loader loader;

    private LoaderManager loaderManager;

    private List<Pair2<CloneContract.Category, List<AppDataModel>>> categories;

    public final void loadData()
    {
        this.loaderManager.initLoader(1001, null, this);
    }

    /**
     * Requires the loader to be a CloneAppsLoader; onContentChanged makes a started loader load
     * again, now through the installed-apps path.
     */
    public final void cancelLoading()
    {
        ((CloneAppsLoader) this.loader).disableLoading();
        this.loader.onContentChanged();
    }

    public ClonePresenter(CloneView cloneView, Loader loader, LoaderManager loaderManager)
    {
        this.view = cloneView;
        this.loader = loader;
        this.loaderManager = loaderManager;
    }

    @Override
    public final Loader<List<Pair2<CloneContract.Category, List<AppDataModel>>>> onCreateLoader(int id, final Bundle bundle)
    {
        // The id and bundle are ignored; the same loader instance is returned every time.
        return this.loader;
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
    }

    @Override
    public final void onLoadFinished(Loader loader, final Object o)
    {
        List<Pair2<CloneContract.Category, List<AppDataModel>>> list = (List<Pair2<CloneContract.Category, List<AppDataModel>>>) o;
        categories = list;
        view.hideLoading();
        // A null result, which buildInstalledCategories gives when no app passes its filters,
        // shows the empty state.
        if (list == null
                || list.size() == 0)
        {
            view.showEmpty();
            return;
        }

        view.showCategories(list);
        view.showContent();
        CloneView cloneView = view;

        List<Pair2<CloneContract.Category, List<AppDataModel>>> apps = categories;
        // Collects every app marked isChecked across all categories, including one
        // checkDefaultSelection may have set.
        Set<AppDataModel> checkedApps = new HashSet();
        if (apps != null && apps.size() > 0)
        {
            Iterator<Pair2<CloneContract.Category, List<AppDataModel>>> iterator = apps.iterator();
            while (iterator.hasNext())
            {
                for (AppDataModel next : iterator.next().second)
                {
                    if (next.isChecked)
                    {
                        checkedApps.add(next);
                    }
                }
            }
        }
        cloneView.setCheckedApps(checkedApps);
    }
}
