/*
 * Contract for a screen that exposes its AppListAdapter and refills it from PackageData.
 */
package com.zenralix.parallel.model;

import com.zenralix.parallel.AppListAdapter;

import java.util.List;

/**
 * 重新生成Adapter数据
 */
public interface DataReloadable {
    AppListAdapter getAdapter();
    void reloadData(List<PackageData> dataList);
}
