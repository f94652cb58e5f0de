/*
 * Exposes DAPackageManager to other processes through the IPackageManager2 binder interface. Most
 * methods pass their arguments straight to the manager and return its answer; a few reshape the
 * result by flattening per-key package lists, copying maps and lists, or filling a caller's list
 * from a slice. Remote user and package observers are wrapped in UserObserverAdapter and
 * PackageObserverAdapter and registered with the manager. Each adapter is stored in a map keyed by
 * the observer's binder, together with the death recipient linked to that binder, so a later
 * unregister call or the client's death finds and removes the same adapter. The package maps are
 * static and shared by every instance, while the user maps belong to one instance; each pair is
 * guarded by locking its observer map.
 */
package com.zenralix.mdremote.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAPackageObserver;
import com.zenralix.doubleagent.service.DAParceledListSlice;
import com.zenralix.doubleagent.service.DAUserObserver;
import com.zenralix.doubleagent.service.proxy.ContentProviderProxy;
import com.zenralix.doubleagent.client.DACapabilities;
import com.zenralix.doubleagent.service.DAPackage;
import com.zenralix.mdremote.common.DAUser;
import com.zenralix.mdremote.common.IPackageManager2;
import com.zenralix.mdremote.common.IPackageObserver;
import com.zenralix.mdremote.common.IUserObserver;
import com.zenralix.mdremote.common.IPackageCacheInfoCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binder-side stub that forwards every IPackageManager2 call to the DAPackageManager given at
 * construction. A DAUser result is converted with the mdremote wrap helper before it goes back over
 * the binder, and remote observers are wrapped in adapters.
 */
public final class PackageManagerStub extends IPackageManager2.Stub {
	/**
	 * Adapter registered with the manager for each remote package observer, keyed by the
	 * observer's binder so unregisterPackageObserver and binderDied find the same adapter; static,
	 * so it is shared by every PackageManagerStub instance.
	 */
	private static HashMap<IBinder, DAPackageObserver> packageObservers = new HashMap<IBinder, DAPackageObserver>();
	/**
	 * Adapter registered with the manager for each remote user observer, keyed by its binder;
	 * unlike the package maps it belongs to a single instance, and it is also the lock for both
	 * user maps.
	 */
	private HashMap<IBinder, DAUserObserver> userObservers = new HashMap<IBinder, DAUserObserver>();
	/**
	 * Death recipient linked to each user observer's binder, kept so unregisterUserObserver can
	 * unlink exactly the one that was linked.
	 */
	private HashMap<IBinder, IBinder.DeathRecipient> userDeathRecipients = new HashMap<IBinder, IBinder.DeathRecipient>();
	/**
	 * Death recipient per package observer binder, static like packageObservers and guarded by the
	 * same lock.
	 */
	private static HashMap<IBinder, IBinder.DeathRecipient> packageDeathRecipients = new HashMap<IBinder, IBinder.DeathRecipient>();
	/**
	 * Receives the calls this stub forwards; assigned only in the package-private constructor.
	 */
	private DAPackageManager packageManager;
	
	/**
	 * Package-private, so only code in this package creates stubs; the manager is stored without a
	 * null check.
	 */
	PackageManagerStub(DAPackageManager pm) {
		packageManager = pm;
	}

	@Override
	public long get32BitMigrationDataSize(int userId, String target) {
		return packageManager.get32BitMigrationDataSize(userId, target);
	}

	@Override
	public void installWhiteListApp(boolean packageMask) {
		packageManager.installWhiteListApp(packageMask);
	}

	@Override
	public void forceSaveUserPackage() {
		packageManager.forceSaveUserPackage();
	}

	@Override
	public void addInterestedBroadcasts(String action) {
		packageManager.addInterestedBroadcasts(action);
	}

	@Override
	public boolean pluginHasSharedUid(int uid, String packageName) {
		return packageManager.pluginHasSharedUid(uid, packageName);
	}

	@Override
	public DACapabilities getCapabilities(int uid, String packageName, String clsName) {
		return packageManager.getCapabilities(uid, packageName, clsName);
	}

	@Override
	public ProviderInfo resolvePluginContentProvider(int uid, String packageName, String authority,
			int flags) {
		return packageManager.resolvePluginContentProvider(uid, packageName, authority, flags);
	}

	@Override
	public void broadcastVirtualPackage(int flags, String packageName, int uid) {
		packageManager.broadcastVirtualPackage(flags, packageName, uid);
	}

	@Override
	public List<PackageInfo> getPluginPackagesHoldingPermissions(int uid, String packageName,
			String[] permissions, int flags) {
		return packageManager.getPluginPackagesHoldingPermissions(uid, packageName, permissions, flags);
	}

	@Override
	public String[] getPhantomPackages() {
		return packageManager.getPhantomPackages();
	}

	@Override
	public int removeUser(int uid) {
		return packageManager.removeUser(uid);
	}

	@Override
	public DAUser getDAUser(int uid) {
		return DAUser.wrap(packageManager.getDAUser(uid));
	}

	@Override
	public int installPackageWithFlags(int userId, String path, String packageName, int flags) {
		// Maps onto the manager's four-argument installPackage overload, keeping the argument
		// order.
		return packageManager.installPackage(userId, path, packageName, flags);
	}

	@Override
	public int installPackageWithOptions(int targetUserId, String preferUserId, String packageName,
			String packageArea, int packageSize, boolean isSystemApp,
			boolean quietInstall, boolean advanceInstall) {
		// Maps onto the eight-argument installPackage overload, with every option passed in the
		// same order.
		return packageManager.installPackage(targetUserId,
				preferUserId,
				packageName,
				packageArea,
				packageSize,
				isSystemApp,
				quietInstall,
				advanceInstall);
	}

	@Override
	public List<ResolveInfo> queryPluginIntentServices(int uid, String packageName, Intent intent,
			String resolvedType, int flags) {
		return packageManager.queryPluginIntentServices(uid, packageName, intent, resolvedType, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivities(int uid, Intent intent, int flags) {
		return packageManager.queryIntentActivities(uid, intent, flags);
	}

	@Override
	public ServiceInfo getPluginServiceInfo(int uid, String clsName, ComponentName componentName,
			int flags) {
		return packageManager.getPluginServiceInfo(uid, clsName, componentName, flags);
	}

	@Override
	public boolean isPhantomPackage(String packageName) {
		return packageManager.isPhantomPackage(packageName);
	}

	@Override
	public int uninstallPackage(int uid, String packageName) {
		return packageManager.uninstallPackage(uid, packageName);
	}

	@Override
	public String[] getInstalledPackageNames(int uid) {
		return packageManager.getInstalledPackageNames(uid);
	}

	@Override
	public List<PackageInfo> getPluginInstalledPackages(int uid, String packageName, int flags) {
		return packageManager.getPluginInstalledPackages(uid, packageName, flags);
	}

	@Override
	public List<Integer> getPackageUids(String packageName) {
		return packageManager.getPackageUids(packageName);
	}

	@Override
	public boolean isLockedPackage(String target) {
		return packageManager.isLockedPackage(target);
	}

	@Override
	public List<String> getAllPackages() {
		// The manager groups package names in a SparseArray, one list per key; they are joined in
		// ascending key order, so {0: [a, b], 10: [c]} becomes [a, b, c], and duplicates are kept.
		SparseArray<List<String>> pkgs =  packageManager.getAllPackages();
		int len = pkgs.size();
		List<String> result =  new ArrayList<>();
		for (int i = 0; i < len; ++i) {
			result.addAll(pkgs.valueAt(i));
		}
		// An empty result goes back as null, not as an empty list, so callers must check for null.
		return result.isEmpty() ? null : result;
	}

	@Override
	@Deprecated
	public int installPackage(int flags, String packageName) {
		// Deprecated two-argument form; it reaches the two-argument installPackage overload,
		// separate from the ones installPackageWithFlags and installPackageWithOptions use.
		return packageManager.installPackage(flags, packageName);
	}

	@Override
	public void registerUserObserver(IUserObserver observer) {
		// The adapter is registered with the manager before the lock is taken, so it can receive
		// callbacks before it appears in userObservers.
		UserObserverAdapter wrapper = new UserObserverAdapter(observer);
		packageManager.registerUserObserver(wrapper);
		// The binder, not the IUserObserver object, is the key, and it is captured as final for
		// the death recipient.
		final IBinder binder = observer.asBinder();
		synchronized (userObservers) {
			// Registering the same binder again replaces its adapter and unregisters the old one
			// from the manager, so one binder ends up with a single adapter.
			DAUserObserver previous = userObservers.put(binder, wrapper);
			if (previous != null) {
				packageManager.unregisterUserObserver(previous);
			}
			try {
				// Drop the observer once the remote process dies.
				IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
					@Override
					public void binderDied() {
						// Takes the same lock as register and unregister, so it runs wholly before
						// or after them, never in between.
						synchronized (userObservers) {
							userDeathRecipients.remove(binder);
							DAUserObserver wrapper = userObservers.remove(binder);
							if (wrapper != null) {
								packageManager.unregisterUserObserver(wrapper);
							}
						}
					}
				};
				// The new recipient is linked first and any older recipient for this binder is
				// unlinked afterwards, so only the newest one runs when the client dies.
				binder.linkToDeath(recipient, 0);
				IBinder.DeathRecipient old = userDeathRecipients.put(binder, recipient);
				if (old != null) {
					binder.unlinkToDeath(old, 0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				// linkToDeath failed because the client is already gone, so the adapter registered
				// above is taken back out of both the map and the manager.
				userObservers.remove(binder);
				packageManager.unregisterUserObserver(wrapper);
			}
		}
	}

	@Override
	public void unregisterUserObserver(IUserObserver observer) {
		synchronized (userObservers) {
			// Both entries are removed under the lock binderDied uses, so a death and an
			// unregister can't both unregister the adapter; an observer that was never registered
			// finds nulls and nothing happens.
			DAUserObserver wrapper = userObservers.remove(observer.asBinder());
			IBinder.DeathRecipient recipient = userDeathRecipients.remove(observer.asBinder());
			if (recipient != null) {
				// Unlinking keeps binderDied from running later for an observer that has already
				// been removed.
				observer.asBinder().unlinkToDeath(recipient, 0);
			}
			if (wrapper != null) {
				packageManager.unregisterUserObserver(wrapper);
			}
		}
	}

	@Override
	public List<ResolveInfo> queryPluginIntentActivities(int flags, String packageName, Intent intent,
			String resolvedType, int uid) {
		// Parameters arrive as (flags, packageName, intent, resolvedType, uid) and are passed on
		// in that order, unlike queryPluginIntentServices, which begins with uid.
		return packageManager.queryPluginIntentActivities(flags, packageName, intent, resolvedType, uid);
	}

	@Override
	public boolean saveTemporarySignatures(String packageName, Signature[] signatures) {
		return packageManager.saveTemporarySignatures(packageName, signatures);
	}

	@Override
	public DAPackage getPackage(int uid, String packageName) {
		return packageManager.getPackage(uid, packageName);
	}

	@Override
	public String[] getAllInstalledPackageNames(int uid) {
		return packageManager.getAllInstalledPackageNames(uid);
	}

	@Override
	public void ensurePackageOptimized(int uid, String packageName) {
		packageManager.ensurePackageOptimized(uid, packageName);
	}

	@Override
	public int checkPackagePermissionInManifest(int uid, String packageName, String permission) {
		return packageManager.checkPackagePermissionInManifest(uid, packageName, permission);
	}

	@Override
	public PermissionGroupInfo getPluginPermissionGroupInfo(int uid, String groupName, String packageName) {
		return packageManager.getPluginPermissionGroupInfo(uid, groupName, packageName);
	}

	@Override
	public List<PermissionInfo> queryPluginPermissionsByGroup(int uid, String groupName, String packageName) {
		return packageManager.queryPluginPermissionsByGroup(uid, groupName, packageName);
	}

	@Override
	public boolean setPackageStopState(int uid, String packageName,
			boolean stopped) {
		return packageManager.setPackageStopState(uid, packageName, stopped);
	}

	@Override
	public boolean isPackageStopped(int uid, String packageName) {
		return packageManager.isPackageStopped(uid, packageName);
	}

	@Override
	public String getShareUserId(String packageName) {
		return packageManager.getShareUserId(packageName);
	}

	@Override
	public void setNotificationState(int uid, String packageName, int notifyState) {
		packageManager.setNotificationState(uid, packageName, notifyState);
	}

	@Override
	public int clearApplicationUserData(int uid, String packageName) {
		return packageManager.clearApplicationUserData(uid, packageName);
	}

	@Override
	public int getInstalledPackages(int uid, String packageName, int flags, List<DAPackage> packages) {
		// The manager fills the slice; its list is then read back as DAPackage entries through an
		// unchecked cast.
		DAParceledListSlice slice = new DAParceledListSlice();
		int res = packageManager.getInstalledPackages(uid, packageName, flags, slice);
		// Each package in the slice is appended to the caller's list; the list is not
		// cleared first. The manager's return code is passed back as is.
		for (DAPackage pkg : (List<DAPackage>) slice.getList()) {
			packages.add(pkg);
		}
		return res;
	}

	@Override
	public Map<String, DAPackage> getUserPackages(int uid) {
		// Builds a new map with the same package-name keys and values.
		Map<String, DAPackage> userPackages = packageManager.getUserPackages(uid);
		Map<String, DAPackage> result = new HashMap<>();
		for (Map.Entry<String, DAPackage> entry : userPackages.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		// The copy is always a HashMap, and its entries refer to the same DAPackage objects the
		// manager returned.
		return result;
	}

	@Override
	public void unregisterPackageObserver(IPackageObserver packageObserver) {
		synchronized (packageObservers) {
			// Same order as unregisterUserObserver: the map entries go first under the lock, then
			// the recipient is unlinked and the adapter unregistered.
			DAPackageObserver wrapper = packageObservers.remove(packageObserver.asBinder());
			IBinder.DeathRecipient recipient = packageDeathRecipients.remove(packageObserver.asBinder());
			if (recipient != null) {
				packageObserver.asBinder().unlinkToDeath(recipient, 0);
			}
			if (wrapper != null) {
				packageManager.unregisterPackageObserver(wrapper);
			}
		}
	}

	@Override
	public void registerPackageObserver(IPackageObserver packageObserver) {
		// A null observer is ignored without error.
		if (packageObserver != null) {
			PackageObserverAdapter wrapper = new PackageObserverAdapter(packageObserver);
			// As with user observers, the adapter reaches the manager before it is stored in
			// packageObservers.
			packageManager.registerPackageObserver(wrapper);
			synchronized (packageObservers) {
				// A second registration of the same binder replaces and unregisters the earlier
				// adapter.
				DAPackageObserver previous = packageObservers.put(packageObserver.asBinder(), wrapper);
				if (previous != null) {
					packageManager.unregisterPackageObserver(previous);
				}
				try {
					// Drop the observer once the remote process dies.
					IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
						@Override
						public void binderDied() {
							synchronized (packageObservers) {
								// Removes the recipient and the current adapter for this binder;
								// after an unregister both are already gone and nothing more is
								// done.
								packageDeathRecipients.remove(packageObserver.asBinder());
								DAPackageObserver wrapper = packageObservers.remove(packageObserver.asBinder());
								if (wrapper != null) {
									packageManager.unregisterPackageObserver(wrapper);
								}
							}
						}
					};
					// Linked before any older recipient is unlinked, so exactly one recipient
					// stays attached to this binder.
					packageObserver.asBinder().linkToDeath(recipient, 0);
					IBinder.DeathRecipient old = packageDeathRecipients.put(packageObserver.asBinder(), recipient);
					if (old != null) {
						packageObserver.asBinder().unlinkToDeath(old, 0);
					}
				} catch (RemoteException e) {
					// linkToDeath throws when the binder is already dead, so the adapter is
					// dropped straight away.
					e.printStackTrace();
					packageObservers.remove(packageObserver.asBinder());
					packageManager.unregisterPackageObserver(wrapper);
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public List<ResolveInfo> queryPluginIntentProviders(int userId, String packageName, Intent intent, String resolvedType, int flags) {
		return packageManager.queryPluginIntentProviders(userId, packageName, intent, resolvedType, flags);
	}

	@Override
	public int[] getUsers() {
		return packageManager.getUsers();
	}

	@Override
	public ActivityInfo getPluginActivityInfo(int uid, String clsName, ComponentName componentName,
			int flags) {
		return packageManager.getPluginActivityInfo(uid, clsName, componentName, flags);
	}

	@Override
	public boolean isProtectedBroadcast(String action) {
		return packageManager.isProtectedBroadcast(action);
	}

	@Override
	public ResolveInfo resolveService(int uid, Intent intent, int flags) {
		return packageManager.resolveService(uid, intent, flags);
	}

	@Override
	public void setGMSSetupCompleted(int uid) {
		packageManager.setGMSSetupCompleted(uid);
	}

	@Override
	public List<PermissionGroupInfo> getAllPluginPermissionGroups(int uid, String packageName) {
		return packageManager.getAllPluginPermissionGroups(uid, packageName);
	}

	@Override
	public boolean saveTemporarySignaturesForPackage(String packageName) {
		// Calls the one-argument saveTemporarySignatures overload, whereas saveTemporarySignatures
		// above passes an explicit Signature array.
		return packageManager.saveTemporarySignatures(packageName);
	}

	@Override
	public ResolveInfo resolveIntent(int uid, Intent intent, int flags) {
		return packageManager.resolveIntent(uid, intent, flags);
	}

	@Override
	public List<String> getInstallPluginPackages(int uid, String packageName) {
		List<String> lists = new ArrayList<>();
		// Copied into a new ArrayList, so the caller gets a list separate from the manager's.
		lists.addAll(packageManager.getInstallPluginPackages(uid, packageName));
		return lists;
	}

	@Override
	public int checkPackagePermission(String packageName, String permission) {
		return packageManager.checkPackagePermission(packageName, permission);
	}

	@Override
	public void setComponentEnabledSetting(int uid, ComponentName componentName, int enable, int flags) {
		packageManager.setComponentEnabledSetting(uid, componentName, enable, flags);
	}

	@Override
	public PackageStats getPackageStats(int uid, String packageName) {
		// Uses the two-argument getPackageSizeInfo, which returns PackageStats directly;
		// getPackageSizeInfo further down passes an IPackageStatsObserver instead.
		return packageManager.getPackageSizeInfo(uid, packageName);
	}

	@Override
	public int deleteApplicationCacheFiles(int uid, String packageName) {
		return packageManager.deleteApplicationCacheFiles(uid, packageName);
	}

	@Override
	public boolean hasSameShareUid(String packageName, String sharedUserId) {
		return packageManager.hasSameShareUid(packageName,sharedUserId);
	}

	@Override
	public String[] getInstalledPackageNamesWithFlags(int flags, int uid) {
		// Uses the getInstalledPackageNames(flags, uid) overload, as queryInstalledPackageNames
		// does; getInstalledPackageNames(uid) takes the one-argument form.
		return packageManager.getInstalledPackageNames(flags, uid);
	}

	@Override
	public int installPhantomPackage(int target, String apk, String packageName,
			Signature[] signature, String shareUserId, String[] usesLibrarys) {
		// installPhantomPackage and installPhantomPackage2 reach different manager methods, and
		// only the second passes isPrivilegedApp.
		return packageManager.installPhantomPackage(target,apk,
				packageName,signature,shareUserId,usesLibrarys);
	}

	@Override
	public int installPhantomPackage2(int userId, String path, String packageName, Signature[] signatures,
			String shareUserId, String[] usesLibrarys, boolean isPrivilegedApp) {
		return packageManager.installPhantomPackage2(userId, path, packageName, signatures,
				shareUserId, usesLibrarys, isPrivilegedApp);
	}

	@Override
	public List<ResolveInfo> queryIntentServices(int uid, Intent intent, int flags) {
		return packageManager.queryIntentServices(uid, intent, flags);
	}

	@Override
	public boolean isCustomInstallPluginPackage(int uid, String packageName) {
		return packageManager.isCustomInstallPluginPackage(uid, packageName);
	}

	@Override
	public void broadcastSystemPackage(String packageName, int uid) {
		packageManager.broadcastSystemPackage(packageName, uid);
	}

	@Override
	public IntentFilter checkForProtectedActions(int uid, IntentFilter intentFilter) {
		return packageManager.checkForProtectedActions(uid, intentFilter);
	}

	@Override
	public ProviderInfo getPluginProviderInfo(int uid, String clsName,
			ComponentName componentName, int flags) {
		return packageManager.getPluginProviderInfo(uid, clsName, componentName, flags);
	}
	
	@Override
	public String getPackageInstallerName(int uid, String packageName) {
		return packageManager.getPackageInstallerName(uid, packageName);
	}

	@Override
	public ActivityInfo getPluginReceiverInfo(int uid, String clsName, ComponentName componentName,
	                      int flags) {
		return packageManager.getPluginReceiverInfo(uid, clsName, componentName, flags);
	}

	@Override
	public boolean gmsSetupCompleted(int uid) {
		return packageManager.gmsSetupCompleted(uid);
	}

	@Override
	public void deletePackage(int flags, String apk, IPackageDeleteObserver observer,
			IPackageDeleteObserver2 observer2) {
		// Both delete observers go to the manager unchanged; they are not wrapped the way package
		// and user observers are.
		packageManager.deletePackage(flags,apk,observer,observer2);
	}

	@Override
	public ApplicationInfo getApplicationInfoFromSystem(String packageName) {
		return packageManager.getApplicationInfoFromSystem(packageName);
	}

	@Override
	public List<ResolveInfo> queryPluginIntentReceivers(int flags, String packageName, Intent intent,
			String resolvedType, int uid) {
		// Same (flags, ..., uid) parameter order as queryPluginIntentActivities.
		return packageManager.queryPluginIntentReceivers(flags, packageName, intent, resolvedType, uid);
	}

	@Override
	public void registerPackageCacheInfoCallback(IPackageCacheInfoCallback callback) {
		// The callback is handed to the manager as is, with no adapter, death recipient or map
		// entry.
		packageManager.registerPackageCacheInfoCallback(callback);
	}

	@Override
	public int createUser() {
		return packageManager.createUser();
	}

	@Override
	public PackageInfo getPluginPackageInfo(int uid, String packageName, String permission, int flags) {
		return packageManager.getPluginPackageInfo(uid, packageName, permission, flags);
	}

	@Override
	public Uri getWrappedUri(int uid, String packageName, Uri uri) {
		// Answered by the static ContentProviderProxy.getWrappedUri; packageManager plays no part.
		return ContentProviderProxy.getWrappedUri(uid, packageName, uri);
	}

	@Override
	public int installGMSPkg() throws RemoteException {
		return packageManager.installGMSPkg();
	}

	@Override
	public long getSDFreeSize() {
		return packageManager.getSDFreeSize();
	}

	@Override
	public int migrateDataStatus(int userId, String packageName) {
		return packageManager.migrateDataStatus(userId, packageName);
	}

	@Override
	public void migrateDataFrom32BitTo64Bit(int userId, String packageName, ResultReceiver resultReceiver) {
		packageManager.migrateDataFrom32BitTo64Bit(userId, packageName, resultReceiver);
	}

	@Override
	public void cancelMigrateData(int userId, String packageName) {
		packageManager.cancelMigrateData(userId, packageName);
	}

	@Override
	public String[] queryInstalledPackageNames(int flags, int uid) {
		// Same overload as getInstalledPackageNamesWithFlags.
		return packageManager.getInstalledPackageNames(flags, uid);
	}

	@Override
	public boolean isOnlyNative64Bit(ApplicationInfo applicationInfo) throws RemoteException {
		// 64-bit ABIs arrived with API 21 (LOLLIPOP), so older devices get false without asking
		// the manager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		return packageManager.isOnlyNative64Bit(applicationInfo);
	}

	@Override
	public void updateInstallTime(int userId, String packageName, long installTime) throws RemoteException {
		packageManager.updateInstallTime(userId, packageName, installTime);
	}

	@Override
	public List<ProviderInfo> queryPluginContentProviders(int userId, String packageName, String processName, int flags) {
		return packageManager.queryPluginContentProviders(userId, packageName, processName, flags);
	}

	@Override
	public int checkPermission(int userId, String permission, String packageName) {
		return packageManager.checkPermission(userId, permission, packageName);
	}

	@Override
	public List<ApplicationInfo> getPluginInstalledApplications(int userId, String packageName, int flags) {
		return packageManager.getPluginInstalledApplications(userId, packageName, flags);
	}

	@Override
	public boolean isPluginPackage(int userId, String packageName) {
		return packageManager.isPluginPackage(userId, packageName);
	}

	@Override
	public void getPackageSizeInfo(int userId, String packageName, IPackageStatsObserver statsObserver) {
		packageManager.getPackageSizeInfo(userId, packageName, statsObserver);
	}

	@Override
	public ApplicationInfo getPluginApplicationInfo(int userId, String callerPackage, String packageName, int flags) {
		return packageManager.getPluginApplicationInfo(userId, callerPackage, packageName, flags);
	}
}
