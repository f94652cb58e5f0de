package com.zenralix.parallel.ui.clone;

import android.os.Bundle;
import android.support.v4.app.o;

import com.zenralix.parallel.model.AppDataModel;
import com.zenralix.parallel.utility.Pair2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Loader callbacks for the clone screen. It hands out the loader given to the constructor and
 * pushes that loader's result to the view.
 */
public final class ClonePresenter implements o.a
{
    private CloneView view;

    private android.support.v4.content.c loader;

    private o loaderManager;

    private List<Pair2<CloneContract$Category, List<AppDataModel>>> categories;

    public final void loadData()
    {
        this.loaderManager.a(1001, null, this);
    }

    public final void cancelLoading()
    {
        ((CloneAppsLoader) this.loader).disableLoading();
        this.loader.r();
    }

    public ClonePresenter(CloneView cloneView, android.support.v4.content.c loader, o loaderManager)
    {
        this.view = cloneView;
        this.loader = loader;
        this.loaderManager = loaderManager;
    }

    /**
     * Always returns the constructor's loader; the Bundle is ignored.
     */
    @Override
    public final android.support.v4.content.c<List<Pair2<CloneContract$Category, List<AppDataModel>>>> a(final Bundle bundle)
    {
        return this.loader;
    }

    @Override
    public final void d_()
    {
    }

    /**
     * A null or empty result shows the empty state and leaves the view's checked set alone.
     * Otherwise the view gets the categories, then every app flagged checked across all
     * categories.
     */
    @Override
    public final void a(final Object o)
    {
        List<Pair2<CloneContract$Category, List<AppDataModel>>> list = (List<Pair2<CloneContract$Category, List<AppDataModel>>>) o;
        categories = list;
        view.hideLoading();
        if (list == null
                || list.size() == 0)
        {
            view.showEmpty();
            return;
        }

        view.showCategories(list);
        view.showContent();
        CloneView cloneView = view;

        List<Pair2<CloneContract$Category, List<AppDataModel>>> apps = categories;
        Set<AppDataModel> checkedApps = new HashSet();
        if (apps != null && apps.size() > 0)
        {
            Iterator<Pair2<CloneContract$Category, List<AppDataModel>>> iterator = apps.iterator();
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
