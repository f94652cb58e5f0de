/*
 * Static helpers for the package list screen. They build a launcher shortcut label from an app's
 * label and look that label up in the default launcher's favorites provider. They store two
 * package sets in ConfigPreferences, load themed icons through reflection and set the system bar
 * colors. The label pairs under "packages_labels_set" are two parallel lists, names and labels;
 * addLabelPair and removeLabelPair change both together and rewrite them through saveLabelPairs,
 * in the one format that loadLabelPairs reads. The variant checks compare the constant "P1" with
 * fixed strings, so only isVariant1, and with it isSdkMode, returns true.
 */
package com.zenralix.parallel.sdkui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.utility.Pair2;
import com.zenralix.parallel.sdkui.sdk.SdkInitializer;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class AppHelper {
	/**
	 * Projection for the launcher favorites query; only the row count of the result is used.
	 */
	private static final String[] shortcutColumns = { "title", "iconResource",
			"intent" };

	/**
	 * Combines the two steps below: the app's shortcut label is built first, then searched for by
	 * exact title in the launcher.
	 */
	public static boolean hasShortcut(Context context, PackageInfo packageInfo) {
		String shortcutLabel = getShortcutLabel(context, packageInfo);
		return shortcutExists(context, shortcutLabel);
	}

	public static String getShortcutLabel(Context context,
			PackageInfo packageInfo) {
		CharSequence loadAppLabel = loadAppLabel(context, packageInfo);
		String label = null;
		if (!TextUtils.isEmpty(loadAppLabel)) {
			// Both arguments are constants and differ, so this is false and the label is the app
			// label plus "+"; for example "Maps" gives "Maps+". An empty or failed app label gives
			// null.
			if (TextUtils.equals("P1", "P111")) {
				label = loadAppLabel.toString() + "2";
			} else {
				label = loadAppLabel.toString() + "+";
			}
		}
		return label;
	}

	private static CharSequence loadAppLabel(Context context,
			PackageInfo packageInfo) {
		// Starts as "" so that a failed loadLabel leaves an empty label, which getShortcutLabel
		// turns into null.
		CharSequence label = "";
		try {
			label = packageInfo.applicationInfo.loadLabel(context
					.getPackageManager());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return label;
	}

	public static boolean shortcutExists(Context context, String label) {
		boolean exist = false;
		PackageManager packageManager = context.getPackageManager();
		// Without a provider authority for the current launcher, no query is made and the result
		// stays false.
		String authority = findLauncherAuthority(packageManager);
		if (!TextUtils.isEmpty(authority)) {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.parse("content://" + authority + "/favorites?notify="
					+ true);
			Cursor cursor = null;
			try {
				// Matches rows whose title equals the label exactly. Any exception from the
				// provider, for example a missing permission or a provider without this table, is
				// caught and reported as false.
				cursor = contentResolver.query(uri, shortcutColumns,
						"title=?", new String[] { label }, null);
				exist = cursor != null && cursor.getCount() > 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return exist;
	}

	private static String findLauncherAuthority(PackageManager packageManager) {
		String authority = null;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Resolves the ACTION_MAIN/CATEGORY_HOME intent to find the current home app's package,
		// whose providers are then searched.
		ResolveInfo resolve = packageManager.resolveActivity(intent, 0);
		String defaultLauncher = null;
		if (resolve != null) {
			defaultLauncher = resolve.activityInfo.packageName;
		}
		if (!TextUtils.isEmpty(defaultLauncher)) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						defaultLauncher, PackageManager.GET_PROVIDERS);
				if (packageInfo != null) {
					List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
					// Null entries are dropped first, so the count below covers only usable
					// providers.
					if (packageInfo.providers != null) {
						for (ProviderInfo ri : packageInfo.providers) {
							if (ri != null) {
								providers.add(ri);
							}
						}
					}
					int providerCount = providers.size();
					if (providerCount > 0) {
						// With one provider, its authority is taken as it is. With several, the
						// first one whose class name ends in "LauncherProvider" or whose authority
						// ends in "settings" wins. If none matches, the result is null.
						if (providerCount > 1) {
							for (ProviderInfo ri : providers) {
								if (ri.name != null && ri.name.endsWith("LauncherProvider")) {
									authority = ri.authority;
									break;
								} else if (ri.authority != null && ri.authority.endsWith("settings")) {
									authority = ri.authority;
									break;
								}
							}
						} else {
							authority = providers.get(0).authority;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return authority;
	}

	public static boolean isSystemApp(ApplicationInfo appInfo) {
		boolean result = false;
		// Uids below Process.FIRST_APPLICATION_UID belong to the system rather than to installed
		// apps, so only those apps count as system apps.
		if (appInfo.uid < Process.FIRST_APPLICATION_UID) {
			result = true;// 系统核心应用
		}
		return result;
	}

	/**
	 * Replaces the list's contents with the stored set; for example "a.b,c.d" loads [a.b, c.d],
	 * and an empty or missing value leaves the list empty.
	 */
	public static void loadDualSet(ArrayList<String> forcedPackages) {
		if (forcedPackages != null) {
			forcedPackages.clear();
		}

		String pkgSet = ConfigPreferences.getInstance().getStringWithDefault(
				"packages_dual_set");
		if (!TextUtils.isEmpty(pkgSet)) {
			String[] packages = pkgSet.split(",");
			if (packages != null && packages.length != 0) {
				forcedPackages.addAll(Arrays.asList(packages));
			}
		}
	}

	/**
	 * Writes the list as one comma-joined string, for example [a.b, c.d] as "a.b,c.d", in the form
	 * loadDualSet splits.
	 */
	public static void saveDualSet(ArrayList<String> forcedPackages) {
		if (forcedPackages != null) {
			StringBuilder builder = new StringBuilder("");
			for (String pckName : forcedPackages) {
				builder.append(pckName);
				// The position of the name decides whether a comma follows, so none is written
				// after the last entry.
				int index = forcedPackages.indexOf(pckName);
				if (index != forcedPackages.size() - 1) {
					builder.append(",");
				}
			}
			ConfigPreferences.getInstance().putString("packages_dual_set", builder.toString());
		}
	}

	/**
	 * Asks the theme library's IconManager, found by reflection, for the package's themed icon. If
	 * it has none, the icon for "com.android.settings" is asked for instead. Any reflection or
	 * invocation failure, including a missing class, returns null.
	 */
	public static Drawable getThemedIcon(Context context, String pkgName) {
		try {
			Class<?> clz = Class.forName("com.hb.themeicon.theme.IconManager");
			Method getInstanceObj = clz.getDeclaredMethod("getInstance",
					new Class[] { Context.class, boolean.class, boolean.class });
			// getInstance is static, so it is invoked with a null receiver; the returned manager
			// is the target of the icon calls.
			Object invoke = getInstanceObj.invoke(null, context, true, false);
			Method getIconDrawable = null;
			if (Build.VERSION.SDK_INT >= 17) {
				getIconDrawable = clz.getDeclaredMethod("getIconDrawable",
						new Class[] { String.class, UserHandle.class });
			}
			// The UserHandle argument is passed as null.
			Drawable icon = (Drawable) getIconDrawable.invoke(invoke, pkgName,
					null);
			if (icon == null) {
				icon = (Drawable) getIconDrawable.invoke(invoke,
						"com.android.settings", null);
			}
			return icon;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 清楚主题图标缓存
	 */
	public static void clearIconCaches() {
		// Calls the static clearCaches of the same IconManager by reflection; if the class or
		// method cannot be found, the exception is swallowed and nothing happens.
		try {
			Class<?> clz = Class.forName("com.hb.themeicon.theme.IconManager");
			Method clearCaches = clz.getDeclaredMethod("clearCaches");
			clearCaches.setAccessible(true);
			if (clearCaches != null) {
				clearCaches.invoke(null);
			}
		} catch (Exception e) {
			return;
		}
	}

	public static void setStatusBarColor(Activity activity, int statusBarColor) {
		Window window = activity.getWindow();
		// The translucent status flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set,
		// or the window ignores setStatusBarColor.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(statusBarColor);
			}
			// android.R.id.content is the container of the activity's own layout, so its first
			// child is the root view that should leave room for the status bar.
			ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
			View view = decorView.getChildAt(0);
			if(view != null) {
				ViewCompat.setFitsSystemWindows(view, true);
			}
			if(Build.VERSION.SDK_INT >= 23){
				// setSystemUiVisibility replaces all earlier flags on the decor view. The light
				// status bar flag draws dark status icons, which exists only from API 23.
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
	}

	/**
	 * Does nothing below Lollipop, where the window has no navigation bar color.
	 */
	public static void setNavigationBarColor2(Activity activity, int navigationBarColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setNavigationBarColor(navigationBarColor);
		}
	}

	/**
	 * A label that is empty or holds "," or "！" is stored as "！" plus its Uri-encoded form, so it
	 * neither splits nor vanishes; other labels are stored as they are, as before.
	 */
	static String encodeLabel(String label) {
		return label != null && (label.isEmpty() || label.contains(",") || label.contains("！")) ? "！" + Uri.encode(label) : label;
	}

	/**
	 * Only encoded labels begin with "！", because encodeLabel encodes every label that holds one,
	 * so this test does not alter a plain label. Pieces come from String.split, which never yields
	 * null.
	 */
	static String decodeLabel(String label) {
		return label.startsWith("！") ? Uri.decode(label.substring(1)) : label;
	}

	/**
	 * Must write the same format that loadLabelPairs parses.
	 */
	private static void saveLabelPairs(Pair2<ArrayList<String>, ArrayList<String>> packageLabels) {
		if (packageLabels != null) {
			StringBuilder builder = new StringBuilder("");
			Iterator<String> iterator = packageLabels.first.iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				builder.append(name);
				// "！" follows the last name and "," the others. With no names, nothing is written,
				// and loadLabelPairs then loads nothing.
				if (packageLabels.first.indexOf(name) == packageLabels.first.size() - 1) {
					builder.append("！");
				} else {
					builder.append(",");
				}
			}
			iterator = packageLabels.second.iterator();
			while (iterator.hasNext()) {
				String label = iterator.next();
				// An empty label becomes "！" alone, so names [a.b] with label [""] are stored as
				// "a.b！！" and read back as the empty label.
				builder.append(encodeLabel(label));
				if (packageLabels.second.indexOf(label) != packageLabels.second.size() - 1) {
					builder.append(",");
				}
			}
			ConfigPreferences.getInstance().putString("packages_labels_set", builder.toString());
		}
	}

	/**
	 * The one reader of the stored labels, for both package list screens too. Appends to the lists
	 * and requires a "！" after the names; later "！" belong to encoded labels. See
	 * PackageListAdapter2.saveLabels for the format.
	 */
	public static final void loadLabelPairs(Pair2<ArrayList<String>, ArrayList<String>> packageLabels) {
		String pkgLabels = ConfigPreferences.getInstance().getStringWithDefault("packages_labels_set");
		if (!TextUtils.isEmpty(pkgLabels)) {
			// The limit of 2 splits only at the first "！", the one after the names; any later "！"
			// stay in the label part and mark encoded labels.
			String[] pkgLabelSet = pkgLabels.split("！", 2);
			if (pkgLabelSet != null && pkgLabelSet.length == 2) {
				String[] packages = pkgLabelSet[0].split(",");
				// Each piece is decoded separately. Splitting on "," is safe because encoded
				// labels hold no raw comma; for example "！A%2CB" decodes to "A,B".
				String[] labels = pkgLabelSet[1].split(",");
				for (int i = 0; i < labels.length; i++) {
					labels[i] = decodeLabel(labels[i]);
				}
				List<String> names = Arrays.asList(packages);
				List<String> labelNames = Arrays.asList(labels);
				packageLabels.first.addAll(names);
				packageLabels.second.addAll(labelNames);
			}
		}
	}

	public static final void addLabelPair(Pair2<ArrayList<String>, ArrayList<String>> pair2, PackageInfo packageInfo) {
		if (pair2 != null && packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)) {
			// A package already in the list is skipped, so each name appears once and its label
			// index stays matched.
			if (pair2.first.size() == 0 || !pair2.first.contains(packageInfo.packageName)) {
				pair2.first.add(packageInfo.packageName);
				// The label is built from the application context, and the pair is saved at once.
				String label = getShortcutLabel(DAApp.getInstance(), packageInfo);
				pair2.second.add(label);
				saveLabelPairs(pair2);
			}
		}
	}

	public static final void removeLabelPair(Pair2<ArrayList<String>, ArrayList<String>> pair2, String uninstall) {
		if (pair2 != null && !TextUtils.isEmpty(uninstall)) {
			try {
				if (pair2.first.size() > 0 && pair2.first.contains(uninstall)) {
					// The label is removed by the name's index before the name is removed, which
					// keeps the two lists aligned.
					pair2.second.remove(pair2.first.indexOf(uninstall));
					pair2.first.remove(uninstall);
					saveLabelPairs(pair2);
				}
			} catch (Exception e) {
				// 错误捕获
			}
		}
	}


	public final static boolean isDualPackage(PackageInfo packageInfo) {
		if (packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)) {
			List<PackageInfo> dualPackages = new ArrayList<>();
			List<String> cloneNames = new ArrayList<>();
			// Collects the names of every package the SDK data manager reports as installed and
			// tests membership by package name.
			dualPackages.addAll(SdkInitializer.getDataManager().getInstalledPackages());
			if (dualPackages.size() > 0) {
				for (PackageInfo info : dualPackages) {
					if (info != null && !TextUtils.isEmpty(info.packageName)) {
						cloneNames.add(info.packageName);
					}
				}
			}
			if (cloneNames.size() > 0 && cloneNames.contains(packageInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The settings-integrated (SDK) build is variant 1.
	 */
	public static boolean isSdkMode() {
		return isVariant1();
	}

	public static boolean isVariant1() {
		// Both constants are equal, so this returns true; every other variant check compares "P1"
		// with a different string and returns false.
		return TextUtils.equals("P1", "P1");
	}

	public static boolean isVariant2() {
		return TextUtils.equals("P1", "P2");
	}

	public static boolean isVariant4() {
		return TextUtils.equals("P1", "P4");
	}

	public static boolean isVariant35() {
		return TextUtils.equals("P1", "P35");
	}

	public static boolean isVariant60() {
		return TextUtils.equals("P1", "P60");
	}

	public static boolean isVariant90() {
		return TextUtils.equals("P1", "P90");
	}

	public static boolean isVariant91() {
		return TextUtils.equals("P1", "P91");
	}

	public static boolean isVariant94() {
		return TextUtils.equals("P1", "P94");
	}

	public static boolean isVariant99() {
		return TextUtils.equals("P1", "P99");
	}

	public static boolean isVariant111() {
		return TextUtils.equals("P1", "P111");
	}
}
