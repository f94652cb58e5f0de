/*
 * Resolves an Intent against the components of one parsed package without the system package
 * manager. Each query reads the cached component list from a DAPackageParser and looks up that
 * component's cached intent filters. It matches each filter against the intent and, for each hit,
 * builds a ResolveInfo from freshly generated component info. Results are appended to the caller's
 * list, which is never cleared here, and the four queries differ only in which cache, filter
 * lookup and generator they use.
 */
package com.zenralix.doubleagent.service.pm;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.List;

public class IntentResolverHelper {
	public IntentResolverHelper() {
	}

	/**
	 * Appends one ResolveInfo per activity per matching filter, so an activity with two matching
	 * filters appears twice. Order follows the cached list, then each filter list.
	 */
	public static void queryIntentActivityForPackage(Context ctx, DAPackageParser pkgParser, Intent intent,
													 int flags, List<ResolveInfo> result) {
		final List<ActivityInfo> activities = pkgParser.getActivityInfosCache();
		if (activities != null && activities.size() >= 0) {
			for (ActivityInfo aInfo : activities) {
				final ComponentName component = new ComponentName(aInfo.packageName, aInfo.name);
				// The ComponentName built from packageName and name is the key into the parser's
				// filter cache. Components whose list is null or empty are skipped.
				final List<IntentFilter> filterList = pkgParser.getActivityIntentFiltersFromCache(component);
				if (filterList != null && filterList.size() > 0) {
					for (IntentFilter filter : filterList) {
						//根据action，type，category等查找是否有符合条件的组件
						int filterMatchCode = filter.match(ctx.getContentResolver(), intent, true, "");
						// IntentFilter.match returns a positive code on success and a negative
						// no-match reason otherwise, so only non-negative codes count as hits.
						if (filterMatchCode >= 0) {
							// Info is regenerated with the caller's flags for every matching
							// filter rather than taken from the cached list.
							ActivityInfo activity = pkgParser.generateActivityInfo(pkgParser.getActivityFromComponent(component), flags);
							// With MATCH_DEFAULT_ONLY set, a matching filter without
							// CATEGORY_DEFAULT adds nothing. Otherwise every match is kept, with
							// isDefault false.
							if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
								if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
									ResolveInfo resolveInfo = newResolveInfo(activity, filter);
									resolveInfo.match = filterMatchCode;
									resolveInfo.isDefault = true;
									result.add(resolveInfo);
								}
							} else  {
								ResolveInfo resolveInfo = newResolveInfo(activity, filter);
								resolveInfo.match = filterMatchCode;
								resolveInfo.isDefault = false;
								result.add(resolveInfo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same algorithm as the activity query, over receivers. Hits land in
	 * ResolveInfo.activityInfo because receivers are ActivityInfo objects.
	 */
	public static void queryIntentReceiverForPackage(Context ctx, DAPackageParser pkgParser, Intent intent,
													 int flags, List<ResolveInfo> result) {
		final List<ActivityInfo> receivers = pkgParser.getReceiverInfosCache();
		if (receivers != null && receivers.size() >= 0) {
			for (ActivityInfo rInfo : receivers) {
				final ComponentName component = new ComponentName(rInfo.packageName, rInfo.name);
				final List<IntentFilter> filterList = pkgParser.getReceiverIntentFiltersFromCache(component);
				if (filterList != null && filterList.size() > 0) {
					for (IntentFilter filter : filterList) {
						//根据action，type，category等查找是否有符合条件的组件
						int filterMatchCode = filter.match(ctx.getContentResolver(), intent, true, "");
						if (filterMatchCode >= 0) {
							// Generated per matching filter with the caller's flags, like
							// activities.
							ActivityInfo receiver = pkgParser.generateReceiverInfo(pkgParser.getReceiverFromComponent(component), flags);
							if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
								if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
									ResolveInfo resolveInfo = newResolveInfo(receiver, filter);
									resolveInfo.match = filterMatchCode;
									resolveInfo.isDefault = true;
									result.add(resolveInfo);
								}
							} else  {
								ResolveInfo resolveInfo = newResolveInfo(receiver, filter);
								resolveInfo.match = filterMatchCode;
								resolveInfo.isDefault = false;
								result.add(resolveInfo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same algorithm over services, and each hit fills ResolveInfo.serviceInfo.
	 */
	public static void queryIntentServiceForPackage(Context ctx, DAPackageParser pkgParser, Intent intent,
													int flags, List<ResolveInfo> result) {
		final List<ServiceInfo> services = pkgParser.getServiceInfosCache();
		if (services != null && services.size() >= 0) {
			for (ServiceInfo sInfo : services) {
				final ComponentName component = new ComponentName(sInfo.packageName, sInfo.name);
				final List<IntentFilter> filterList = pkgParser.getSeriviceIntentFiltersFromCache(component);
				if (filterList != null && filterList.size() > 0) {
					for (IntentFilter filter : filterList) {
						//根据action，type，category等查找是否有符合条件的组件
						int filterMatchCode = filter.match(ctx.getContentResolver(), intent, true, "");
						if (filterMatchCode >= 0) {
							ServiceInfo service = pkgParser.generateServiceInfo(pkgParser.getServiceFromComponent(component), flags);
							if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
								if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
									ResolveInfo resolveInfo = newResolveInfo(service, filter);
									resolveInfo.match = filterMatchCode;
									resolveInfo.isDefault = true;
									result.add(resolveInfo);
								}
							} else  {
								ResolveInfo resolveInfo = newResolveInfo(service, filter);
								resolveInfo.match = filterMatchCode;
								resolveInfo.isDefault = false;
								result.add(resolveInfo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same algorithm over content providers, and each hit fills ResolveInfo.providerInfo.
	 */
	public static void queryIntentProviderForPackage(Context ctx, DAPackageParser pkgParser, Intent intent,
													 int flags, List<ResolveInfo> result) {
		final List<ProviderInfo> providers = pkgParser.getProviderInfosCache();
		if (providers != null && providers.size() >= 0) {
			for (ProviderInfo pInfo : providers) {
				final ComponentName component = new ComponentName(pInfo.packageName, pInfo.name);
				final List<IntentFilter> filterList = pkgParser.getProviderIntentFiltersFromCache(component);
				if (filterList != null && filterList.size() > 0) {
					for (IntentFilter filter : filterList) {
						//根据action，type，category等查找是否有符合条件的组件
						int filterMatchCode = filter.match(ctx.getContentResolver(), intent, true, "");
						if (filterMatchCode >= 0) {
							ProviderInfo provider = pkgParser.generateProviderInfo(pkgParser.getProviderFromComponent(component), flags);
							if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
								if (filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
									ResolveInfo resolveInfo = newResolveInfo(provider, filter);
									resolveInfo.match = filterMatchCode;
									resolveInfo.isDefault = true;
									result.add(resolveInfo);
								}
							} else  {
								ResolveInfo resolveInfo = newResolveInfo(provider, filter);
								resolveInfo.match = filterMatchCode;
								resolveInfo.isDefault = false;
								result.add(resolveInfo);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the package name, label resource and icon from the component, and the priority from
	 * the filter that matched. As a result, two entries for one component can differ in priority.
	 */
	private static ResolveInfo newResolveInfo(ActivityInfo info, IntentFilter filter) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = info;
		ri.filter = filter;
		ri.resolvePackageName = info.packageName;
		ri.labelRes = info.labelRes;
		ri.icon = info.icon;
		// specificIndex 1 and preferredOrder 0 are the same for every entry built here, so sorting
		// on these fields cannot separate results.
		ri.specificIndex = 1;
		ri.priority = filter.getPriority();
		ri.preferredOrder = 0;
		return ri;
	}

	private static ResolveInfo newResolveInfo(ServiceInfo info, IntentFilter filter) {
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = info;
		ri.filter = filter;
		ri.resolvePackageName = info.packageName;
		ri.labelRes = info.labelRes;
		ri.icon = info.icon;
		ri.specificIndex = 1;
		ri.priority = filter.getPriority();
		ri.preferredOrder = 0;
		return ri;
	}

    /**
     * Marked KITKAT because ResolveInfo.providerInfo only exists from that API level.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private static ResolveInfo newResolveInfo(ProviderInfo info, IntentFilter filter) {
		ResolveInfo ri = new ResolveInfo();
		ri.providerInfo = info;
		ri.filter = filter;
		ri.resolvePackageName = info.packageName;
		ri.labelRes = info.labelRes;
		ri.icon = info.icon;
		ri.specificIndex = 1;
		ri.priority = filter.getPriority();
		ri.preferredOrder = 0;
		return ri;
	}
}
