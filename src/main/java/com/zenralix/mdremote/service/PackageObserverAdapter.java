/*
 * Adapts a remote IPackageObserver to the DAPackageObserver callbacks the manager fires. Each
 * callback calls the matching remote method with the same arguments, then prints and swallows any
 * RemoteException, so a failed call to the client never propagates back into the manager's
 * notification. System and plugin replace events both reach the client as onPackageReplaced, so
 * the client cannot tell them apart.
 */
package com.zenralix.mdremote.service;

import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.mdremote.common.IPackageObserver;

final class PackageObserverAdapter implements DAPackageObserver {
	/**
	 * The remote client; set once by the constructor and never replaced.
	 */
	private IPackageObserver observer;
	PackageObserverAdapter(IPackageObserver packageObserver) {
		observer = packageObserver;
	}
	@Override
	public void onVirtualPackageAdded(int uid, String packageName) {
		try {
			observer.onVirtualPackageAdded(uid, packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVirtualPackageRemoved(int uid, String packageName) {
		try {
			observer.onVirtualPackageRemoved(uid, packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSystemPackageAdded(String packageName) {
		try {
			observer.onSystemPackageAdded(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSystemPackageRemoved(String packageName) {
		try {
			observer.onSystemPackageRemoved(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSystemPackageReplaced(String packageName) {
		try {
			// Reported with the same onPackageReplaced call that onPluginPackageReplaced uses.
			observer.onPackageReplaced(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPluginPackageAdded(int uid, String packageName, boolean replace) {
		try {
			observer.onPluginPackageAdded(uid, packageName, replace);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPluginPackageRemoved(int uid, String packageName, boolean replace) {
		try {
			observer.onPluginPackageRemoved(uid, packageName, replace);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPluginPackageReplaced(String packageName) {
		try {
			observer.onPackageReplaced(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPluginAutoUpgradeSystemPackage(String packageName, boolean success) {
		try {
			observer.onPluginAutoUpgradeSystemPackage(packageName, success);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
