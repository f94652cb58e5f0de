/*
 * Lets other processes register, enable, disable and look up theme packages through IThemeManager,
 * with each call passing to the DAThemeManager given at construction.
 */
package com.zenralix.mdremote.service;

import android.content.pm.ApplicationInfo;

import com.zenralix.doubleagent.service.plugin.DAThemeManager;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;
import com.zenralix.mdremote.common.IThemeManager;

/**
 * Binder stub that forwards IThemeManager calls to DAThemeManager and returns its results as they
 * are.
 */
public final class ThemeManagerStub extends IThemeManager.Stub {
	/**
	 * Receives every call except isThemePluginType.
	 */
	private DAThemeManager themeManager;
	
	ThemeManagerStub(DAThemeManager tm) {
		themeManager = tm;
	}

	@Override
	public ThemeConfig registerTheme(String packageName) {
		return themeManager.registerTheme(packageName);
	}

	@Override
	public void unregisterTheme(String packageName) {
		themeManager.unregisterTheme(packageName);
	}

	@Override
	public int enableTheme(int uid, String packageName) {
		return themeManager.enableTheme(uid, packageName);
	}

	@Override
	public int disableTheme(int uid, String packageName) {
		return themeManager.disableTheme(uid, packageName);
	}

	@Override
	public ThemeConfig getEnabledTheme(int uid, String packageName) {
		// Always passes false as the manager's third argument, so callers of this interface can't
		// choose it.
		return themeManager.getEnabledTheme(uid, packageName, false);
	}

	@Override
	public ThemeConfig[] getRegisteredThemes(String packageName) {
		return themeManager.getRegisteredThemes(packageName);
	}

	@Override
	public boolean isThemePluginType(ApplicationInfo app) {
		// A static check on the ApplicationInfo that doesn't use themeManager.
		return DAThemeManager.isThemePluginType(app);
	}

	@Override
	public boolean isThemeEnabled(int uid, String packageName) {
		return themeManager.isThemeEnabled(uid, packageName);
	}

}
