/*
 * Runs file, process and dex work inside the process that hosts this content provider, reached
 * through call with a command name and a Bundle of extras. Each public static method packs a
 * request Bundle, sends it to CONTENT_URI and unpacks the reply. call routes each command to a
 * private handler, which returns a reply Bundle or null. The migration handlers share the
 * migratePackage map: each one reloads the map from a serialized file before use and writes it
 * back after changes, all under the provider's lock. A data migration copies files on a new thread
 * and reports its outcome through a ResultReceiver that the caller supplies.
 */
package com.zenralix.doubleagent.service.arm64;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.DAClientConfig;
import com.zenralix.doubleagent.service.DAPackageManager;
import com.zenralix.doubleagent.service.DAUser;
import com.zenralix.doubleagent.service.IDAActivityManager;
import com.zenralix.doubleagent.service.PluginPackageManagerService;
import com.zenralix.doubleagent.utility.ContentProviderCompat;
import com.zenralix.doubleagent.utility.IScanObserver;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A content provider whose only working entry point is call; query, insert, update, delete and
 * getType do nothing and return null or 0.
 */
public class DAARM64Helper extends ContentProvider {
	/**
	 * Every static sender addresses its command to this URI.
	 */
	public static Uri CONTENT_URI = Uri.parse("content://" + Configuration.NATIVE_64BIT_HELPER_AUTHORITY);
	/**
	 * Command names passed as the method argument of call; each one maps to one private handler in
	 * the dispatch below.
	 */
	public static final String CMD_GETPACKAGESIZE = "getPackageSize";
	public static final String CMD_CLEARDATA = "clearData";
	public static final String CMD_FORCESTOP = "forceStop";
	public static final String CMD_OPTIMIZE = "optimize";
	public static final String CMD_KILL_ORPHANS = "killOrphans";
	public static final String CMD_UPDATE_ADID = "updateAdId";
	public static final String CMD_GETRUNNINGAPPPROCESS = "getRunningAppProcess";
	public static final String CMD_GETRUNNINGTASKS = "getRunningTasks";
	public static final String CMD_COLLECT_64BIT_LOGS = "get64BitLogs";
	public static final String CMD_MIGRATE_32BIT_DATA = "migrate32BitData";
	public static final String CMD_GET_64BIT_MIGRATE_STATUS = "get64BitMigrateStatus";
	public static final String CMD_UPDATE_MIGRATE_STATUS = "updateMigrateStatus";
	public static final String CMD_INIT_ARM64HELPER_PROVIDER = "initARM64HelperProvider";

	/**
	 * Bundle keys shared by the senders and the handlers; if a sender and a handler disagree on a
	 * key, the handler reads the type's default (0, false or null).
	 */
	public static final String EXTRA_RUNNINGPROCESS = "running_process";
	public static final String EXTRA_RUNNINGTASKS = "running_tasks";
	public static final String EXTRA_LOG_FILE = "log_file";
	public static final String EXTRA_STATS = "stats";
	public static final String EXTRA_ASYNC = "async";
	public static final String EXTRA_APK = "apk";
	public static final String EXTRA_PACKAGE = "package";
	public static final String EXTRA_VUID = "vuid";
	public static final String EXTRA_PID = "pid";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_UPDATE = "update";
	public static final String EXTRA_KILL_ALL = "kill_all";
	public static final String EXTRA_MAXNUM = "maxnum";

	public static final String EXTRA_UI_RECEIVER = "uiReceiver";
	public static final String EXTRA_MIGRATE_STATUS = "migrateStatus";
	public static final String EXTRA_CLEAR_MIGRATE_STATUS = "clearStatus";
	public static final String EXTRA_CLIENT_CONFIG = "clientConfig";
	/**
	 * Set once by initARM64HelperProvider; volatile so that a value written on one binder thread
	 * is seen by the others.
	 */
	private volatile IDAActivityManager daActivityManager;
	/**
	 * Maps a package name to its migration status, using the codes in the handlers' own comments:
	 * 1 migratable, 0 not, 9 copying, 17 migrated, and -2 stored after a failure. It is reloaded
	 * from migrate_packages.ini before each use, so the file holds the lasting state.
	 */
	private HashMap<String, Integer> migratePackage = new HashMap<>();
	private ResultReceiver uiReceiver;

	/**
	 * Base observer for IOUtils.scanDir that never reports cancellation and returns a fixed 20
	 * from checkFrequency; subclasses supply only onResult.
	 */
	abstract class ScanFileObserver implements IScanObserver {

		@Override
		public int checkFrequency() {
			return 20;
		}

		@Override
		public abstract void onResult(int result, long size);

		@Override
		public boolean isCancled() {
			return false;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Bundle call(String method, String args, Bundle extra) {
		if (CMD_GETPACKAGESIZE.equals(method)) {
			return getPackageSize(extra);
		} else if (CMD_CLEARDATA.equals(method)) {
			return clearData(extra);
		} else if (CMD_FORCESTOP.equals(method)) {
			return forceStop(extra);
		} else if (CMD_OPTIMIZE.equals(method)) {
			return optimizeDex(extra);
		} else if (CMD_KILL_ORPHANS.equals(method)) {
			return killOrphans(extra);
		} else if (CMD_UPDATE_ADID.equals(method)) {
			return updateAdId(extra);
		} else if (CMD_GETRUNNINGAPPPROCESS.equals(method)) {
			return getRunningAppProcesss(extra);
		} else if (CMD_GETRUNNINGTASKS.equals(method)) {
			return getRunningTasks(extra);
		} else if (CMD_COLLECT_64BIT_LOGS.equals(method)) {
			return collect64BitLogs(extra);
		} else if (CMD_MIGRATE_32BIT_DATA.equals(method)) {
			return migrate32BitData(extra);
		} else if (CMD_GET_64BIT_MIGRATE_STATUS.equals(method)) {
			return get64BitMigrateStatus(extra);
		} else if (CMD_UPDATE_MIGRATE_STATUS.equals(method)) {
			return updateMigrateStatus(extra);
		} else if (CMD_INIT_ARM64HELPER_PROVIDER.equals(method)) {
			return initARM64HelperProvider(extra);
		}
		return null;
	}

	/**
	 * Sends the client config to the provider; failures are only printed, so the caller cannot
	 * tell whether the provider received the binder.
	 */
	public static void initARM64HelperProvider(Context context, DAClientConfig clientConfig) {
		try {
			Bundle args = new Bundle();
			args.putParcelable(EXTRA_CLIENT_CONFIG, clientConfig);
			ContentProviderCompat.call(context, CONTENT_URI, CMD_INIT_ARM64HELPER_PROVIDER, null, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first successful call stores the binder, and later calls keep it. A
	 * DAClient.DAMonitor is linked to the binder's death. Errors, including a missing config, are
	 * printed and null is returned.
	 */
	private Bundle initARM64HelperProvider(Bundle extra) {
		try {
			if (daActivityManager == null) {
				// The app class loader is set before getParcelable so the Bundle can rebuild
				// DAClientConfig.
				extra.setClassLoader(getClass().getClassLoader());
				DAClientConfig clientConfig = extra.getParcelable(EXTRA_CLIENT_CONFIG);
				daActivityManager = clientConfig.daActivityManager;
				daActivityManager.asBinder().linkToDeath(new DAClient.DAMonitor(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Dumps the last 1000 lines of the main log buffer into a new temp file under the crash_log
	 * directory. It waits for logcat to exit, then returns the file's absolute path, or null if
	 * any step throws.
	 */
	private Bundle collect64BitLogs(Bundle extra) {
		Bundle result                             = null;
		try {
			File crash = File.createTempFile("crash_64bit", ".log", getContext().getDir("crash_log", Context.MODE_PRIVATE));
			Process process = Runtime.getRuntime().exec("logcat -v threadtime -d -b main -t 1000 -f " + crash.getAbsolutePath());
			process.waitFor();
			// With ownerOnly false, read and write access is granted to everyone, so the process
			// that receives the path can open the file.
			crash.setReadable(true, false);
			crash.setWritable(true, false);
			result = new Bundle();
			result.putString(EXTRA_LOG_FILE, crash.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks for at most the count stored under EXTRA_MAXNUM, which is 0 if the key is absent. The
	 * list is cast to ArrayList to fit putParcelableArrayList.
	 */
	private Bundle getRunningTasks(Bundle extra) {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks  = am.getRunningTasks(extra.getInt(EXTRA_MAXNUM));
		Bundle result = new Bundle();
		result.putParcelableArrayList(EXTRA_RUNNINGTASKS, (ArrayList<? extends Parcelable>) runningTasks);
		return result;
	}

	/**
	 * Returns the processes as this provider's process sees them; the static getRunningAppProcesss
	 * removes the caller's own pid from the list afterwards.
	 */
	private Bundle getRunningAppProcesss(Bundle extra) {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		Bundle result = new Bundle();
		result.putParcelableArrayList(EXTRA_RUNNINGPROCESS, (ArrayList<? extends Parcelable>) processes);
		return result;
	}

	/**
	 * Builds a PackageStats by walking directories. Cache sizes come from the cache/ subfolders of
	 * the internal and external data roots, and data sizes are each whole root minus its cache, so
	 * no byte is counted twice. For example, a 10 MB root whose cache/ holds 3 MB gives cacheSize
	 * 3 MB and dataSize 7 MB. codeSize stays 0 when the .dex file is absent.
	 */
	private Bundle getPackageSize(Bundle extra) {
		int vuid = extra.getInt(EXTRA_VUID);
		String pkg = extra.getString(EXTRA_PACKAGE);
		PackageStats stats = new PackageStats(pkg);
		// The root path is joined directly to cache/, so the getter's result must already end with
		// a separator.
		String cache64Path = LocalPackageService.getRootDataPath(vuid, pkg) + "cache/";
		String cacheExternal64Path = LocalPackageService.getExternalStorageRootDataAppPath(vuid, pkg) + "cache/";
		stats.cacheSize = scanPathSize(cache64Path);
		stats.externalCacheSize = scanPathSize(cacheExternal64Path);
		stats.dataSize = scanPathSize(LocalPackageService.getRootDataPath(vuid, pkg)) - stats.cacheSize;
		stats.externalDataSize = scanPathSize(LocalPackageService.getExternalStorageRootDataAppPath(vuid, pkg)) - stats.externalCacheSize;
		// The dex path is the plugin apk path with .apk replaced by .dex, so base.apk becomes
		// base.dex.
		File dex = new File(LocalPackageService.getPlugin64SourcePath(pkg).replace(".apk", ".dex"));
		if (dex.exists())
			stats.codeSize = dex.length();
		Bundle result = new Bundle();
		result.putParcelable(EXTRA_STATS, stats);
		return result;
	}

	/**
	 * Clears a package's data by renaming both data roots into rubbish directories, then deleting
	 * the moved copies. The original paths are free as soon as the renames finish, before the
	 * slower recursive delete ends. With async true the delete runs on a new thread and this
	 * handler returns at once.
	 */
	private Bundle clearData(Bundle extra) {
		final int vuid = extra.getInt(EXTRA_VUID);
		final String pkg = extra.getString(EXTRA_PACKAGE);
		final boolean async = extra.getBoolean(EXTRA_ASYNC);
		String data64Path = LocalPackageService.getRootDataPath(vuid, pkg);
		String dataExternal64Path = LocalPackageService.getExternalStorageRootDataAppPath(vuid, pkg);
		//将目录重命名并自毁
		String rubbishDir64Path = LocalPackageService.getRootDataRubbishPath();
		String rubbishDirExternal64Path = LocalPackageService.getRootExternalDataRubbishPath();
		File f1 = new File(rubbishDir64Path);
		if (!f1.exists()) {
			f1.mkdirs();
		}
		File f2 = new File(rubbishDirExternal64Path);
		if (!f2.exists()) {
			f2.mkdirs();
		}
		String fileName;
		// Loops until the name is free in both rubbish directories. The name joins the package, a
		// fixed 0, the current time in milliseconds, rb and a random number below 1000, such as
		// pkg_0_<millis>_rb_42.
		do {
			int htcv = 0;
			fileName = String.format("%s_%d_%d_%s_%d", pkg, htcv, System.currentTimeMillis(), "rb", new Random().nextInt(1000));
		} while (new File(rubbishDir64Path, fileName).exists() || new File(rubbishDirExternal64Path, fileName).exists());
		// Both moved directories share one name, so a single uniqueness check covers both.
		final File dataRubbishFile = new File(rubbishDir64Path, fileName);
		final File externalDataRubbishFile = new File(rubbishDirExternal64Path, fileName);
		new File(data64Path).renameTo(dataRubbishFile);
		new File(dataExternal64Path).renameTo(externalDataRubbishFile);

		Runnable action = new Runnable() {
			@Override
			public void run() {
				IOUtils.nativeRmDir(dataRubbishFile.getAbsolutePath());
				IOUtils.nativeRmDir(externalDataRubbishFile.getAbsolutePath());
			}
		};
		if (async)
			new Thread(action).start();
		else
			action.run();

		return null;
	}

	/**
	 * Pairs apks[i] with pkgs[i], so the arrays must be in the same order and pkgs at least as
	 * long as apks. For each apk it creates the package's 64-bit plugin directory, then loads the
	 * dex with the output path from optimizedPathFor, which makes the runtime write the optimized
	 * file there. The DexFile is closed at once because only that written file is wanted. A
	 * failure is printed and the loop moves to the next apk.
	 */
	private Bundle optimizeDex(Bundle extra) {
		String[] apks = extra.getStringArray(EXTRA_APK);
		String[] pkgs = extra.getStringArray(EXTRA_PACKAGE);
		for (int i = 0; i < apks.length; i++) {
			File outdir64 = new File(LocalPackageService.getPlugin64Path(pkgs[i], false));
			outdir64.mkdirs();
			String path = PluginPackageManagerService.optimizedPathFor(new File(apks[i]), outdir64);
			try {
				DexFile dexFile = DexFile.loadDex(apks[i], path, 0);
				dexFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Accepts either one pid stored as an Integer or several stored as int[], matching the two
	 * static forceStop senders. Any other type, or a missing key, does nothing.
	 */
	private Bundle forceStop(Bundle extra) {
		Object obj = extra.get(EXTRA_PID);
		if (obj != null) {
			if (obj instanceof Integer) {
				android.os.Process.killProcess((int) obj);
			} else if (obj instanceof int[]) {
				int[] pids = (int[]) obj;
				for (int pid : pids) {
					android.os.Process.killProcess(pid);
				}
			}
		}
		return null;
	}

	/**
	 * Passes the kill_all flag, which is false when absent, straight to IOUtils.killOrphans.
	 */
	private Bundle killOrphans(Bundle extra) {
		boolean kill_all = extra.getBoolean(EXTRA_KILL_ALL);
		IOUtils.killOrphans(kill_all);
		return null;
	}

	/**
	 * Runs the local ad id update for the user. It returns the flag from that update together with
	 * the DAUser as it stands after the call, so the caller can copy back any changed fields.
	 */
	private Bundle updateAdId(Bundle extra) {
		extra.setClassLoader(getClass().getClassLoader());
		DAUser user = extra.getParcelable(EXTRA_USER);
		Bundle result = new Bundle();
		boolean update = DAPackageManager.updateUserAdIdLocal(user);
		result.putBoolean(EXTRA_UPDATE, update);
		result.putParcelable(EXTRA_USER, user);
		return result;
	}

	/**
	 * Returns the size that scanDir reports with result code 1, which the comment below marks as
	 * scan complete; other codes are ignored. The value is read right after scanDir returns, so
	 * only a result delivered before then counts, and otherwise the size is 0. The one-element
	 * array lets the anonymous observer write a value that this method can read.
	 */
	private long scanPathSize(String path) {
		final long[] size = new long[1];
		size[0] = 0;
		IOUtils.scanDir(new ScanFileObserver() {

			@Override
			public void onResult(int result, long size0) {
				switch (result) {
					//扫描完成
					case 1:
						size[0] = size0;
						break;
				}
			}
		}, path);
		return size[0];
	}

	/**
	 * Client side of getPackageSize; returns null when the call throws or the reply is null.
	 */
	public static PackageStats getPackageStats(Context context, int vuid, String pkg) {
		PackageStats stats = null;
		try {
			Bundle requestBundle = new Bundle();
			requestBundle.putInt(EXTRA_VUID, vuid);
			requestBundle.putString(EXTRA_PACKAGE, pkg);
			Bundle responseBundle = ContentProviderCompat.call(context, CONTENT_URI, CMD_GETPACKAGESIZE, null, requestBundle);
			if (responseBundle != null) {
				stats = responseBundle.getParcelable(EXTRA_STATS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stats;
	}

	/**
	 * The clearData handler returns no reply. With async true the provider returns before the
	 * deletion finishes.
	 */
	public static void clearData(Context context, int vuid, String packageName, boolean async) {
		Bundle requestBundle = new Bundle();
		requestBundle.putInt(EXTRA_VUID, vuid);
		requestBundle.putString(EXTRA_PACKAGE, packageName);
		requestBundle.putBoolean(EXTRA_ASYNC, async);
		try {
			ContentProviderCompat.call(context, CONTENT_URI, CMD_CLEARDATA, null, requestBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the pid as an Integer, so the handler takes its single-kill branch.
	 */
	public static void forceStop(Context context, int pid) {
		Bundle requestBundle = new Bundle();
		requestBundle.putInt(EXTRA_PID, pid);
		try {
			ContentProviderCompat.call(context, CONTENT_URI, CMD_FORCESTOP, null, requestBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the set into an int[] so the handler takes its array branch; an empty set sends an
	 * empty array and kills nothing.
	 */
	public static void forceStop(Context context, Set<Integer> pids) {
		Bundle requestBundle = new Bundle();
		int[] pidsInt = new int[pids.size()];
		int i = 0;
		for (int pid : pids) {
			pidsInt[i++] = pid;
		}
		requestBundle.putIntArray(EXTRA_PID, pidsInt);
		try {
			ContentProviderCompat.call(context, CONTENT_URI, CMD_FORCESTOP, null, requestBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * apk and pn are sent as parallel arrays, so index i in each must describe the same package.
	 */
	public static void optimizeDex(Context context, String[] apk, String[] pn) {
		Bundle requestBundle = new Bundle();
		requestBundle.putStringArray(EXTRA_APK, apk);
		requestBundle.putStringArray(EXTRA_PACKAGE, pn);
		try {
			ContentProviderCompat.call(context, CONTENT_URI, CMD_OPTIMIZE, null, requestBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void killOrphans(Context context, boolean kill_all) {
		Bundle requestBundle = new Bundle();
		requestBundle.putBoolean(EXTRA_KILL_ALL, kill_all);
		try {
			ContentProviderCompat.call(context, CONTENT_URI, CMD_KILL_ORPHANS, null, requestBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other senders, this one catches nothing, so exceptions from the call reach the
	 * caller. The reply's class loader is set from DAUser before reading, and the returned user's
	 * fields are copied into the caller's object in place.
	 */
	public static boolean updateUserAdId(Context context, DAUser user) {
		Bundle requestBundle = new Bundle();
		boolean update = false;
		requestBundle.putParcelable(EXTRA_USER, user);
		Bundle responseBundle = ContentProviderCompat.call(context, CONTENT_URI, CMD_UPDATE_ADID, null, requestBundle);
		responseBundle.setClassLoader(user.getClass().getClassLoader());
		DAUser dau = responseBundle.getParcelable(EXTRA_USER);
		if (dau != null) {
			user.copy(dau);
		}
		update = responseBundle.getBoolean(EXTRA_UPDATE);
		return update;
	}

	/**
	 * Removes entries whose pid matches the calling process. After each removal, i steps back so
	 * the element that slid into index i is also checked. For example, with pids [5,7,9] and own
	 * pid 7, index 1 is removed, i falls to 0, then rises to 1 and checks 9. Any exception,
	 * including a null reply, yields null.
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesss(Context context) {
		List<ActivityManager.RunningAppProcessInfo> list = null;
		try {
			Bundle bundle = ContentProviderCompat.call(context, CONTENT_URI, CMD_GETRUNNINGAPPPROCESS, null, null);
			list = bundle.getParcelableArrayList(EXTRA_RUNNINGPROCESS);
			int temp;
			for (int i =0; i < list.size(); i++) {
				if (list.get(i).pid == android.os.Process.myPid()){
					temp  = i;
					i--;
					list.remove(temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Returns null if the call throws; on the provider side, maxnum becomes the limit passed to
	 * ActivityManager.getRunningTasks.
	 */
	public static List<ActivityManager.RunningTaskInfo > getRunningTasks(Context context, int maxnum) {
		List<ActivityManager.RunningTaskInfo > list = null;
		try {
			Bundle requestBundle = new Bundle();
			requestBundle.putInt(EXTRA_MAXNUM,maxnum);
			Bundle bundle = ContentProviderCompat.call(context, CONTENT_URI, CMD_GETRUNNINGTASKS, null, requestBundle);
			list = bundle.getParcelableArrayList(EXTRA_RUNNINGTASKS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the path of the log file the provider wrote, or null on any failure.
	 */
	public static String collect64BitLogs(Context context) {
		String result = null;
		try {
			Bundle requestBundle = new Bundle();
			Bundle responseBundle = ContentProviderCompat.call(context, CONTENT_URI, CMD_COLLECT_64BIT_LOGS, null, requestBundle);
			result = responseBundle.getString(EXTRA_LOG_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Throws NullPointerException before any call if the package name is empty or the receiver is
	 * missing. The outcome arrives later on ui_receiver: code 33 on success or -2 on failure, each
	 * with packageName in the Bundle. If the call itself throws, -2 is sent from the caller's
	 * side.
	 */
	public static void migrate32BitData(Context context, String packageName, int vuid, ResultReceiver ui_receiver) {
		if (TextUtils.isEmpty(packageName) || ui_receiver == null)
			throw new NullPointerException("packageName or ResultReceiver is empty!");
		try {
			Bundle requestBundle = new Bundle();
			requestBundle.putString(EXTRA_PACKAGE, packageName);
			requestBundle.putInt(EXTRA_VUID, vuid);
			requestBundle.putParcelable(EXTRA_UI_RECEIVER, ui_receiver);
			ContentProviderCompat.call(context, CONTENT_URI, CMD_MIGRATE_32BIT_DATA, null, requestBundle);
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putString("packageName",packageName);
			ui_receiver.send(-2,bundle);
			e.printStackTrace();
		}
	}

	/**
	 * An empty packageName sends nothing. With clearStatus true, the handler removes the package's
	 * entry after setting it.
	 */
	public static void updateMigrateStatus(Context context, String packageName, int vuid, int migrateStatus,boolean clearStatus) {
		try {
			if (!TextUtils.isEmpty(packageName)) {
				Bundle requestBundle = new Bundle();
				requestBundle.putString(EXTRA_PACKAGE, packageName);
				requestBundle.putInt(EXTRA_VUID, vuid);
				requestBundle.putInt(EXTRA_MIGRATE_STATUS, migrateStatus);
				requestBundle.putBoolean(EXTRA_CLEAR_MIGRATE_STATUS, clearStatus);
				ContentProviderCompat.call(context, CONTENT_URI, CMD_UPDATE_MIGRATE_STATUS, null, requestBundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty Bundle for an empty packageName and null when the call throws. Otherwise it
	 * returns the reply, which carries the status under EXTRA_MIGRATE_STATUS, or is null when the
	 * provider cannot read its config.
	 */
	public static Bundle get64BitMigrateStatus(Context context, String packageName, int vuid) {
		Bundle responseBundle = new Bundle();
		try {
			if (!TextUtils.isEmpty(packageName)) {
				Bundle requestBundle = new Bundle();
				requestBundle.putString(EXTRA_PACKAGE, packageName);
				requestBundle.putInt(EXTRA_VUID, vuid);
				responseBundle  = ContentProviderCompat.call(context, CONTENT_URI, CMD_GET_64BIT_MIGRATE_STATUS, null, requestBundle);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			responseBundle = null;
		}
		return responseBundle;
	}

	/**
	 * Reloads the map, applies the change and writes the map back. A requested status of 1 is
	 * checked against the 64-bit data directory: it stays 1 only when that directory holds no
	 * bytes, and otherwise 0 is stored. Any other value is stored as given. clearStatus then
	 * removes the entry, so setting and clearing in one call leaves the package out of the file.
	 */
	private synchronized Bundle updateMigrateStatus(Bundle extra) {
		extra.setClassLoader(getClass().getClassLoader());
		String packageName = extra.getString(EXTRA_PACKAGE);
		int vuid = extra.getInt(EXTRA_VUID);
		int migrateStatus = extra.getInt(EXTRA_MIGRATE_STATUS);
		boolean clearStatus = extra.getBoolean(EXTRA_CLEAR_MIGRATE_STATUS,false);
		if (!TextUtils.isEmpty(packageName)) {
			// Only -1, a read failure, stops here. A missing file returns -2 and leaves the map
			// empty, so the first update creates the file.
			if (loadMigratePackageConfig()==-1)
				return null;
			//1为可迁移,0为不可迁移
			if (migrateStatus== 1){
				if (getDirSize(new File(LocalPackageService.getRootDataPath(vuid,packageName,false))) <= 0){
					migratePackage.put(packageName, 1);
				} else {
					migratePackage.put(packageName, 0);
				}
			} else {
				migratePackage.put(packageName, migrateStatus);
			}
			if (clearStatus) {
				if (migratePackage.containsKey(packageName)) {
					migratePackage.remove(packageName);
				}
			}
			saveMigratePackageConfig();
		}
		return null;
	}

	/**
	 * Returns the stored status. A stored 1, or no entry at all, is judged again from the size of
	 * the 64-bit data directory: empty gives 1, non-empty gives 0, and the new value is saved. For
	 * example, a package with no entry whose directory holds 4 KB is stored and returned as 0.
	 * Returns null for an empty name or when the config cannot be read.
	 */
	private synchronized Bundle get64BitMigrateStatus(Bundle extra) {
		extra.setClassLoader(getClass().getClassLoader());
		String packageName = extra.getString(EXTRA_PACKAGE);
		int vuid = extra.getInt(EXTRA_VUID);
		Bundle responseBundle = null;
		if (!TextUtils.isEmpty(packageName)) {
			if (loadMigratePackageConfig()==-1) {
				return null;
			}
			responseBundle = new Bundle();
			if (migratePackage.containsKey(packageName)) {
				if (migratePackage.get(packageName) == 1) {
					//根据64位数据目录是否为空重新判断状态
					if (getDirSize(new File(LocalPackageService.getRootDataPath(vuid, packageName, false))) <= 0) {
						migratePackage.put(packageName, 1);
						responseBundle.putInt(EXTRA_MIGRATE_STATUS, 1);
					} else {
						migratePackage.put(packageName, 0);
						responseBundle.putInt(EXTRA_MIGRATE_STATUS, 0);
					}
					saveMigratePackageConfig();
				} else {
					responseBundle.putInt(EXTRA_MIGRATE_STATUS, migratePackage.get(packageName));
				}
			} else {
				if (getDirSize(new File(LocalPackageService.getRootDataPath(vuid, packageName, false))) <= 0) {
					migratePackage.put(packageName, 1);
					responseBundle.putInt(EXTRA_MIGRATE_STATUS, 1);
				} else {
					migratePackage.put(packageName, 0);
					responseBundle.putInt(EXTRA_MIGRATE_STATUS, 0);
				}
				saveMigratePackageConfig();
			}
		}
		return responseBundle;
	}

	/**
	 * Reads the stored status first. Only 1 or 9 start a copy on a new thread. 17 reports 33 at
	 * once, and any other value, a missing entry or an unreadable config reports -2. The handler
	 * returns null right after starting the thread, and the receiver gets the outcome.
	 */
	private synchronized Bundle migrate32BitData(Bundle extra) {
		extra.setClassLoader(getClass().getClassLoader());
		//获取32位的应用的数据文件，拷贝至相应的64位程序的目录
		final ResultReceiver uiReceiver = extra.getParcelable(EXTRA_UI_RECEIVER);
		final String packageName = extra.getString(EXTRA_PACKAGE);
		final int vuid = extra.getInt(EXTRA_VUID);
		Bundle bundle = new Bundle();
		bundle.putString("packageName",packageName);
		if (loadMigratePackageConfig()==-1) {
			uiReceiver.send(-2,bundle);
			return null;
		}
		if (!migratePackage.containsKey(packageName)) {
			uiReceiver.send(-2,bundle);
			return null;
		}
		//1为可迁移,9为拷贝中,17为已迁移
		switch (migratePackage.get(packageName)) {
			case 1:
			case 9: {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("packageName",packageName);
						// The source is packageName inside migrateDir under the external storage
						// root for vuid; the target is the package's data root.
						File outdir64 = new File(LocalPackageService.getExternalStorageRootPath(vuid) + "migrateDir", packageName);
						File data64 = new File(LocalPackageService.getRootDataPath(vuid,packageName));
						try {
							// A missing or empty source directory is marked -2 before any existing
							// 64-bit data is touched.
							if (outdir64.exists()==false) {
								setMigrateStatus(packageName, -2);
								uiReceiver.send(-2, bundle);
								return;
							}
							if (outdir64.isDirectory()) {
								if (getDirSize(outdir64) <= 0) {
									setMigrateStatus(packageName, -2);
									uiReceiver.send(-2, bundle);
									return;
								}
							}
							//将状态更新为拷贝中
							setMigrateStatus(packageName, 9);
							// Status 9 was saved before this step, so a later request that finds 9
							// starts the copy again. Old 64-bit data is deleted and the directory
							// recreated before copying, so the target holds only migrated files.
							if (data64.exists())
								IOUtils.nativeRmDir(data64.getAbsolutePath());
							data64.mkdirs();
							DAPackageManager.copyFiles(outdir64, data64.getParentFile());

							//将迁移成功的信息更新到配置文件
							setMigrateStatus(packageName, 17);
							uiReceiver.send(33, bundle);
						} catch (Exception e) {
							// On a failed copy, -2 is saved and sent, and the partly filled 64-bit
							// data directory is removed.
							setMigrateStatus(packageName, -2);
							uiReceiver.send(-2, bundle);
							IOUtils.nativeRmDir(data64.getAbsolutePath());
							e.printStackTrace();
						} finally {
							// 完成后，删除拷贝中间目录
							IOUtils.nativeRmDir(outdir64.getAbsolutePath());
						}
					}
				};
				new Thread(action).start();
				break;
			}
			case 17:
				uiReceiver.send(33,bundle);
				break;
			default:
				uiReceiver.send(-2,bundle);
				break;
		}
		return null;
	}

	/**
	 * Saves after every change, so the file records each step of the status, including steps set
	 * from the copy thread.
	 */
	private synchronized void setMigrateStatus(String packageName, int status) {
		migratePackage.put(packageName, status);
		saveMigratePackageConfig();
	}

	/**
	 * Overwrites migrate_packages.ini with the whole map using Java serialization; errors are only
	 * printed.
	 */
	private synchronized void saveMigratePackageConfig() {
		File config = LocalPackageService.getConfigPath("migrate_packages.ini");
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(config,false);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			synchronized (migratePackage) {
				os.writeObject(migratePackage);
				os.flush();
				os.close();
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Clears the map, then replaces it with the map read from migrate_packages.ini. Returns 0 on
	 * success, -2 when the file is missing (leaving the map empty), and -1 when reading fails.
	 */
	private synchronized int loadMigratePackageConfig() {
		migratePackage.clear();
		File config = LocalPackageService.getConfigPath("migrate_packages.ini");
		if (!config.exists()) {
			return -2;
		}
		int returnValue = -1;
		FileInputStream fs = null;
		try {
			synchronized (migratePackage) {
				fs = new FileInputStream(config);
				ObjectInputStream os = new ObjectInputStream(fs);
				migratePackage = (HashMap<String, Integer>) os.readObject();
				fs.close();
				os.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return 	returnValue;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (Exception ignored) {
				}
			}
		}
		return 0;
	}

	/**
	 * Sums file lengths recursively: a missing path gives 0, a plain file gives its length, and a
	 * directory gives the total of everything beneath it. For example, a directory with files of
	 * 100 and 200 bytes plus an empty subfolder gives 300.
	 */
	private long getDirSize(final File file) {
		long size = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				final File[] files = file.listFiles();
				for (File f : files)
					size += getDirSize(f);
			} else {
				size = file.length();
			}
		}
		return size;
	}

}
