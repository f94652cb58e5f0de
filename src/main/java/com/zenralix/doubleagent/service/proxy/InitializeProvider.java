/*
 * Serves as a command endpoint reached through ContentProvider.call. Its query, insert, update,
 * delete and getType methods do nothing. With non-null extras, four named methods are handled:
 * registering a newly started client process and returning its DAClientConfig with the user's
 * DAUser attached, starting an activity or a service for a virtual user, and relaying a
 * launch-from-history request. Registration is throttled per process name by
 * validateProcessAttachInfo. Unknown methods and null extras fall through to ContentProvider.call.
 */
package com.zenralix.doubleagent.service.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.DAClientConfig;

import java.util.HashMap;

public class InitializeProvider extends ContentProvider {

	/**
	 * Per process name, this records how many attaches arrived in quick succession and when the
	 * last one came.
	 */
	class ProcessAttachInfo {
		public int attachCount;
		public long lastAttachTime;
	}

	/**
	 * This is in milliseconds, because it is compared against differences of
	 * System.currentTimeMillis.
	 */
	private static final int ATTACH_RESET_INTERVAL = 1000;
	/**
	 * Only read and written inside the synchronized validateProcessAttachInfo.
	 */
	private HashMap<String, ProcessAttachInfo> mProcessAttachMap = new HashMap<String, InitializeProvider.ProcessAttachInfo>();
	//最多尝试5次
	private static final int MAX_RETRY_ATTACH_COUNT = 5;
	private DAActivityManager activityManager;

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
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle returnData = null;
		// Fetched lazily from the application context, since onCreate does no setup.
		if (activityManager == null)
			activityManager = DAActivityManager.getInstance(getContext().getApplicationContext());
		if (extras != null) {
			if ("_doubleagent_|_initprocess_".equals(method)) {
				// The class loader is set so that DAClientInfo and other types of this app can be
				// unparcelled from the Bundle.
				extras.setClassLoader(getClass().getClassLoader());
				int vpid = extras.getInt("vpid");
				DAClientInfo info = extras.getParcelable("info");
				int vuid = extras.getInt("vuid");
				String processName = extras.getString("process_name");
				String packageName = extras.getString("package_name");
				returnData = new Bundle();
				// A rejected attach gets err_code -1 and no config. An accepted attach whose
				// registerClient returns null gets an empty bundle.
				if (validateProcessAttachInfo(processName, info)) {
					DAClientConfig config = activityManager.registerClient(vpid, info, vuid, packageName, processName);
					if (config != null) {
						config.daUser = activityManager.getPackageManager().getDAUser(config.vuid);
					}
					if (config != null)
						returnData.putParcelable("config", config);
				} else {
					returnData.putInt("err_code", -1);
				}
				return returnData;
			} else if ("_doubleagent_|_start_activity_".equals(method)) {
				extras.setClassLoader(getClass().getClassLoader());
				int vuid = extras.getInt("vuid");
				Intent intent = extras.getParcelable("intent");
				activityManager.startActivityAsUser(vuid, intent);
				return null;
			} else if ("_doubleagent_|_start_service_".equals(method)) {
				extras.setClassLoader(getClass().getClassLoader());
				int vuid = extras.getInt("vuid");
				Intent intent = extras.getParcelable("intent");
				activityManager.startServiceAsUser(vuid, intent);
				return null;
			} else if ("_doubleagent_|_launch_activity_from_history_".equals(method)) {
				extras.setClassLoader(getClass().getClassLoader());
				int vuid = extras.getInt("vuid");
				String packageName = extras.getString("package_name");
				ResultReceiver receiver = extras.getParcelable("receiver");
				// A bundle is returned only on success. On false the caller receives null.
				boolean result = activityManager.onLaunchActivityFromHistory(vuid, packageName, receiver);
				if (result) {
					returnData = new Bundle();
					returnData.putBoolean("result", result);
					return returnData;
				} else {
					return null;
				}
			}
		}
		returnData = super.call(method, arg, extras);
		return returnData;
	}

	/**
	 * Example: attaches at 0, 200, 400, 600 and 800 ms raise the count to 5. One more attach
	 * within 1000 ms of the last sees a count of 5 or more, removes the entry and is refused. An
	 * attach after a gap of at least 1000 ms removes the entry and is accepted, so the next attach
	 * starts a fresh count. An empty or null process name is always accepted.
	 */
	private synchronized boolean validateProcessAttachInfo(String processName, DAClientInfo info) {
		ProcessAttachInfo attachInfo;
		if (!TextUtils.isEmpty(processName)) {
			attachInfo = mProcessAttachMap.get(processName);
			if (attachInfo == null) {
				attachInfo = new ProcessAttachInfo();
				attachInfo.attachCount = 1;
				attachInfo.lastAttachTime = System.currentTimeMillis();
				mProcessAttachMap.put(processName, attachInfo);
			} else if ((System.currentTimeMillis() - attachInfo.lastAttachTime) < ATTACH_RESET_INTERVAL) {
				if (attachInfo.attachCount >= MAX_RETRY_ATTACH_COUNT) {
					mProcessAttachMap.remove(processName);
					return false;
				}
				attachInfo.attachCount++;
				attachInfo.lastAttachTime = System.currentTimeMillis();
			} else {
				mProcessAttachMap.remove(processName);
				return true;
			}
		}
		return true;
	}

}
