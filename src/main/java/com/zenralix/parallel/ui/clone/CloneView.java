/*
 * Screen callbacks the presenter drives after a load: hide loading, then show empty, or show
 * categories, content and checked apps.
 */
package com.zenralix.parallel.ui.clone;

import com.zenralix.parallel.model.AppDataModel;

import java.util.Set;

public interface CloneView<T>
{
    void hideLoading();

    void showCategories(T t);

    void setCheckedApps(Set<AppDataModel> checked);

    void showContent();

    void showEmpty();
}
