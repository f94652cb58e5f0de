/*
 * Holds one row of the package list: the package, an optional preloaded icon, and two flags that
 * the adapter turns into a row type.
 */
package com.zenralix.parallel.sdkui;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

public final class AppItem {
	private boolean installed;
	private boolean checked;
	private PackageInfo packageInfo;
	private Drawable icon;

	public final boolean isInstalled() {
		return installed;
	}

	/**
	 * Both flags can only be raised; no method sets them back to false.
	 */
	public final void markInstalled() {
		this.installed = true;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void markChecked() {
		this.checked = true;
	}

	public final PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public final void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public final Drawable getIcon() {
		return icon;
	}

	/**
	 * When left null, the adapter loads the icon from the package's ApplicationInfo at bind time.
	 */
	public final void setIcon(Drawable icon) {
		this.icon = icon;
	}

}
